package com.intellij.platform.trace.consent

import com.intellij.ide.gdpr.DataCollectionAgreement
import com.intellij.ide.gdpr.trace.TraceConsentManager
import com.intellij.ide.gdpr.ui.consents.AiDataCollectionExternalSettings
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.LicensingFacade
import com.intellij.util.getApplication

class JBTraceConsentManager : TraceConsentManager {
  override fun canCollectTraceConsent(): Boolean {
    // Offered only while no data collection choice exists. The `!= true` test lets a missing AI
    // settings implementation through; only an explicit forced disable blocks it.
    return DataCollectionAgreement.getInstance() === DataCollectionAgreement.NOT_SET &&
           AiDataCollectionExternalSettings.findSettingsImplementedByAiAssistant()?.isForciblyDisabled != true &&
           canDisplayTraceConsent()
  }

  fun canDisplayTraceConsent(): Boolean =
    !getApplication().getService(ChineseIPCheckService::class.java).hasChineseIP &&
    !isChineseUserBasedOnLicenseMetadata() &&
    isTraceConsentEnabled()

  fun isTraceConsentEnabled(): Boolean = Registry.`is`("trace.data.collection.enabled")
}

/**
 * The customer country flag of the license metadata is stored at position 28.
 *
 * Returns `true` if there is no LicensingFacade.getInstance()?.metadata, if the metadata is too short to hold the flag,
 * or if `metadata[28]` is equal to 'C'.
 */
fun isChineseUserBasedOnLicenseMetadata(): Boolean {
  LicensingFacade.getInstance()?.metadata?.let { metadata ->
    if (LOG.isDebugEnabled()) {
      LOG.debug("LicensingFacade.metadata: $metadata")
    }
    // Index 28 needs a length of at least 29, so shorter metadata counts as Chinese. Unknown
    // license data hides the consent.
    return metadata.length <= METADATA_CUSTOMER_COUNTRY_FLAG_POSITION ||
           metadata[METADATA_CUSTOMER_COUNTRY_FLAG_POSITION] == 'C'
  }
  // No facade or no metadata is treated like a Chinese user, so the consent stays hidden.
  return true
}

private val LOG: Logger = Logger.getInstance(JBTraceConsentManager::class.java)
private const val METADATA_CUSTOMER_COUNTRY_FLAG_POSITION = 28
