/*
 * Forwards every license state change, which may be null, to this project's trace data sharing
 * service so that it can schedule consent dialogs again.
 */
package com.intellij.platform.trace.consent

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.ui.LicensingFacade

private class TraceDataSharingLicenseProjectListener(private val project: Project) : LicensingFacade.LicenseStateListener {
  override fun licenseStateChanged(newState: LicensingFacade?) {
    project.service<LicenseAwareTraceDataSharingService>().onLicenseStateChanged(newState)
  }
}
