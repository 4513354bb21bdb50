// Stand-in of the host IDE platform.
package com.intellij.ide.gdpr.ui.consents

interface AiDataCollectionExternalSettings {
  val isForciblyDisabled: Boolean

  companion object {
    fun findSettingsImplementedByAiAssistant(): AiDataCollectionExternalSettings? = null
  }
}
