// Stand-in of the host IDE platform.
package com.intellij.idea

object AppMode {
  /**
   * Fixed at false in this stub; the platform reports true for a development build.
   */
  fun isRunningFromDevBuild() = false
}
