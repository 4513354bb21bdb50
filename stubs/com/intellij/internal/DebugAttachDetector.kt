// Stand-in of the host IDE platform.
package com.intellij.internal

object DebugAttachDetector {
  /**
   * Fixed at false in this stub; the platform checks for an attached debugger.
   */
  fun isAttached() = false
}
