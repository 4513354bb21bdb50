// Stand-in of the host IDE platform.
package com.intellij.openapi.util.registry

import com.intellij.util.getApplication

/** A key's `-Dkey=` system property, else the descriptor's default. */
object Registry {
  fun `is`(key: String): Boolean = stringValue(key).toBoolean()

  fun stringValue(key: String): String = System.getProperty(key)
    ?: getApplication().tags("registryKey").first { it.getAttribute("key") == key }.getAttribute("defaultValue")
}
