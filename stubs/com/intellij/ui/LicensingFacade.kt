// Stand-in of the host IDE platform.
package com.intellij.ui

import com.intellij.util.getApplication

class LicensingFacade(val metadata: String?, val licenseeEmail: String?) {
  interface LicenseStateListener {
    fun licenseStateChanged(newState: LicensingFacade?)
  }

  companion object {
    fun getInstance(): LicensingFacade? = getApplication().license
  }
}
