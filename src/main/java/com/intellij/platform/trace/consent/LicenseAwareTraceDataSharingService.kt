/*
 * Decides, whenever a license state reaches a project, which trace data collection consent dialog
 * to schedule, if any. onLicenseStateChanged reads the license type character from the license
 * metadata and passes it to three checks: a commercial question when non-commercial consent is
 * already YES, an automatic non-commercial opt-in with an info message, and a question for
 * internal licensee emails. Each check that passes hands its dialog to
 * runOncePerAppWithIdleTracker. There, an EDT coroutine waits until the IDE has been idle, checks
 * canCollectTraceConsent again, and runs the dialog at most once per application under its own
 * task id. All checks read and write the shared ConsentOptions permissions.
 */
package com.intellij.platform.trace.consent

import com.intellij.ide.IdleTracker
import com.intellij.ide.gdpr.ConsentOptions
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.ide.util.RunOnceUtil
import com.intellij.idea.AppMode
import com.intellij.internal.DebugAttachDetector
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.LicensingFacade
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.getApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlin.time.DurationUnit
import kotlin.time.toDuration

@Service(Service.Level.PROJECT)
class LicenseAwareTraceDataSharingService(private val project: Project, private val coroutineScope: CoroutineScope) {
  /**
   * This is evaluated once, when the service is created, so later registry changes do not affect
   * an existing instance. It is false for dev builds, runs from sources, unit tests, headless or
   * command-line runs, and sessions with an attached debugger.
   */
  val isNotificationNeeded = !AppMode.isRunningFromDevBuild() &&
                             !PluginManagerCore.isRunningFromSources() &&
                             !getApplication().isUnitTestMode &&
                             !getApplication().isHeadlessEnvironment &&
                             !getApplication().isCommandLine &&
                             !DebugAttachDetector.isAttached() &&
                             Registry.`is`("ide.enable.notification.trace.data.sharing") &&
                             JBTraceConsentManager().isTraceConsentEnabled()

  internal fun onLicenseStateChanged(licensingFacade: LicensingFacade?) {
    if (!isNotificationNeeded) return
    // Returns early when the facade or its metadata is null, or when the metadata has 10 or fewer
    // characters, because getOrNull(10) then yields null. For example, metadata whose eleventh
    // character is 'F' is treated as a non-commercial license.
    val licenseTypeFlag = licensingFacade?.metadata?.getOrNull(METADATA_LICENSE_TYPE_POSITION) ?: return

    // The two checks exclude each other through isNonCommercialLicense, so a given flag can
    // trigger at most one of them.
    notifyAboutTraceDataCollectionForCommercialIfNeeded(licenseTypeFlag)
    enableTraceDataCollectionForNonCommercialIfNeeded(licenseTypeFlag)

    // A missing email becomes an empty string, which never matches the internal suffix, so the
    // internal dialog is skipped.
    val licenseeEmail = licensingFacade.licenseeEmail ?: ""
    notifyAboutInternalTraceDataCollectionIfNeeded(licenseTypeFlag, licenseeEmail)
  }

  private fun notifyAboutTraceDataCollectionForCommercialIfNeeded(licenseTypeFlag: Char) {
    // Targets commercial users who already agreed for non-commercial use but have not decided for
    // commercial use.
    if (!isNonCommercialLicense(licenseTypeFlag) &&
        ConsentOptions.getInstance().traceDataCollectionComPermission == ConsentOptions.Permission.UNDEFINED &&
        ConsentOptions.getInstance().traceDataCollectionNonComPermission == ConsentOptions.Permission.YES
    ) {
      runOncePerAppWithIdleTracker(TRACE_COMMERCIAL_POPUP_ID) {
        // ask returns true for the yes button, so the answer is stored directly as the commercial
        // permission.
        ConsentOptions.getInstance().setTraceDataCollectionComPermission(MessageDialogBuilder.yesNo(
          TraceConsentBundle.message("notification.trace.data.sharing.commercial.title"),
          TraceConsentBundle.message("notification.trace.data.sharing.commercial.text"))
          .yesText(TraceConsentBundle.message("notification.trace.data.sharing.yes"))
          .ask(project))
      }
    }
  }

  private fun enableTraceDataCollectionForNonCommercialIfNeeded(licenseTypeFlag: Char) {
    if (isNonCommercialLicense(licenseTypeFlag) &&
        ConsentOptions.getInstance().traceDataCollectionNonComPermission == ConsentOptions.Permission.UNDEFINED) {
      runOncePerAppWithIdleTracker(TRACE_NON_COMMERCIAL_POPUP_ID) {
        Messages.showInfoMessage(project,
                                 TraceConsentBundle.message("notification.trace.data.sharing.non.commercial.text"),
                                 TraceConsentBundle.message("notification.trace.data.sharing.non.commercial.title"))
        // Permission is set to true after the message is closed; the dialog only informs and
        // offers no choice.
        ConsentOptions.getInstance().setTraceDataCollectionNonComPermission(true)
      }
    }
  }

  private fun notifyAboutInternalTraceDataCollectionIfNeeded(licenseTypeFlag: Char, userEmail: String) {
    // This can pass together with the commercial check for the same license; the two dialogs use
    // different run-once ids.
    if (isInternalUser(userEmail) &&
        !isNonCommercialLicense(licenseTypeFlag) &&
        ConsentOptions.getInstance().traceDataCollectionComPermission == ConsentOptions.Permission.UNDEFINED) {
      runOncePerAppWithIdleTracker(TRACE_INTERNAL_POPUP_ID) {
        askForDataCollection()
      }
    }
  }

  @RequiresEdt
  private fun askForDataCollection() {
    ConsentOptions.getInstance().setTraceDataCollectionComPermission(MessageDialogBuilder.yesNo(
      TraceConsentBundle.message("notification.trace.data.sharing.internal.title"),
      TraceConsentBundle.message("notification.trace.data.sharing.internal.text",
                                 ShowSettingsUtil.getSettingsMenuName()))
      .yesText(TraceConsentBundle.message("notification.trace.data.sharing.yes"))
      .ask(project))
  }

  private fun runOncePerAppWithIdleTracker(taskId: String, block: () -> Unit) {
    // The coroutine lives in the service's scope, so it ends with the project service if no idle
    // event arrives.
    coroutineScope.launch(Dispatchers.EDT) {
      IdleTracker.getInstance().events
        .debounce(IDLE_TRACKER_POPUP_DELAY)
        .collect {
          // Consent state may change while waiting for idle, so it is checked again just before
          // the dialog is shown.
          if (JBTraceConsentManager().canCollectTraceConsent()) {
            RunOnceUtil.runOnceForApp(taskId, block)
          }
          // Cancels after the first debounced idle event even when the check failed, so nothing is
          // retried until the license state is reported again.
          this.cancel()
        }
    }
  }
}

private const val TRACE_NON_COMMERCIAL_POPUP_ID = "trace.non.commercial.popup.id"
private const val TRACE_INTERNAL_POPUP_ID = "trace.internal.popup.id"
private const val TRACE_COMMERCIAL_POPUP_ID = "trace.commercial.popup.id"
private const val METADATA_LICENSE_TYPE_POSITION = 10
/**
 * debounce only lets an idle event through after 5 seconds with no newer event.
 */
private val IDLE_TRACKER_POPUP_DELAY = 5.toDuration(DurationUnit.SECONDS)

fun isNonCommercialLicense(licenseTypeFlag: Char): Boolean {
  // 'F' at the license type position marks a non-commercial license
  return licenseTypeFlag == 'F'
}

/**
 * Internal users are recognized by the domain of their licensee email.
 */
fun isInternalUser(userEmail: String): Boolean {
  return userEmail.endsWith("@vendor.example")
}
