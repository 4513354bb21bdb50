// Stand-in of the host IDE platform.
package com.intellij.ide.util

import com.intellij.util.getApplication

object RunOnceUtil {
  fun runOnceForApp(id: String, block: () -> Unit) {
    // Ids live in an in-memory set per Application; the platform's RunOnceUtil persists them so a
    // block runs once across restarts.
    if (getApplication().ranOnce.add(id)) block()
  }
}
