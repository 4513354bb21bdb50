// Stand-in IDE start: loads the plug-in descriptor, opens a project, hands it the license, prints the outcome.
package com.intellij.idea

import com.intellij.ide.gdpr.ConsentOptions
import com.intellij.ide.gdpr.trace.TraceConsentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.ui.LicensingFacade
import com.intellij.util.getApplication
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking

/**
 * Unlike the platform's main, which launches the IDE, this takes a license from args, runs the
 * descriptor's startup activities and prints the resulting consents.
 */
fun main(args: Array<String>) = runBlocking {
  val change = args[0] == "--change"
  val license = args.drop(if (change) 1 else 0).let { LicensingFacade(it[0], it.getOrNull(1)) }
  val app = getApplication()
  if (!change) app.license = license
  val project = Project()
  val listeners = app.tags("listener").map { app.newInstance(Class.forName(it.getAttribute("class")), project) }
  for (activity in app.tags("postStartupActivity")) {
    (app.newInstance(Class.forName(activity.getAttribute("implementation"))) as ProjectActivity).execute(project)
  }
  if (change) {
    app.license = license
    listeners.forEach { (it as LicensingFacade.LicenseStateListener).licenseStateChanged(license) }
  }
  project.job.complete()
  (app.job.children + project.job).toList().joinAll()
  val options = ConsentOptions.getInstance()
  println("canCollectTraceConsent: ${app.getService(TraceConsentManager::class.java).canCollectTraceConsent()}")
  println("traceDataCollectionComPermission: ${options.traceDataCollectionComPermission}")
  println("traceDataCollectionNonComPermission: ${options.traceDataCollectionNonComPermission}")
}
