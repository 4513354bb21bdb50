// Stand-in of the host IDE platform.
package com.intellij.openapi.options

object ShowSettingsUtil {
  fun getSettingsMenuName() = "Settings"
}
