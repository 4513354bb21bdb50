// Stand-in of the host IDE platform.
package com.intellij.ide.plugins

object PluginManagerCore {
  /**
   * Fixed at false in this stub; the platform reports true when the IDE runs from sources.
   */
  fun isRunningFromSources() = false
}
