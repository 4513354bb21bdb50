// Stand-in of the host IDE platform.
package com.intellij.openapi.components

import com.intellij.openapi.project.Project
import com.intellij.util.getApplication

annotation class Service(vararg val value: Level) {
  enum class Level { APP, PROJECT }
}

/**
 * Creates any class; the platform's service() throws for unregistered ones.
 */
inline fun <reified T : Any> service(): T = getApplication().getService(T::class.java)

inline fun <reified T : Any> Project.service(): T = getService(T::class.java)
