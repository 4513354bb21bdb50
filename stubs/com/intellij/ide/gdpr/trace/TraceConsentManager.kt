// Stand-in of the host IDE platform.
package com.intellij.ide.gdpr.trace

interface TraceConsentManager {
  fun canCollectTraceConsent(): Boolean
}
