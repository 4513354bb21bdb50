// Stand-in of the host IDE platform.
package com.intellij.ide

import com.intellij.util.getApplication
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow

/** One event when the application starts, none after. */
class IdleTracker {
  val events: SharedFlow<Unit> = MutableStateFlow(Unit)

  companion object {
    fun getInstance(): IdleTracker = getApplication().getService(IdleTracker::class.java)
  }
}
