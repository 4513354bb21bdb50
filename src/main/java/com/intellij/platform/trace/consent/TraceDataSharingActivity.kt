/*
 * At project startup, when the trace consent registry flag is on, creates the application-level IP
 * check service and reports the current license state to this project's trace data sharing
 * service.
 */
package com.intellij.platform.trace.consent

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.ui.LicensingFacade

private class TraceDataSharingActivity : ProjectActivity {

  override suspend fun execute(project: Project) {
    if (JBTraceConsentManager().isTraceConsentEnabled()) {
      // makes sure the application-level IP check service is created
      service<ChineseIPCheckService>()
      project.service<LicenseAwareTraceDataSharingService>().onLicenseStateChanged(LicensingFacade.getInstance())
    }
  }
}
