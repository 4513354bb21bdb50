// Stand-in of the host IDE platform.
package com.intellij.openapi.project

import com.intellij.util.getApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class Project {
  val job = Job()
  private val services = HashMap<Class<*>, Any>()

  @Synchronized
  fun <T> getService(c: Class<T>): T = services.getOrPut(c) { getApplication().newInstance(c, this, CoroutineScope(job)) } as T
}
