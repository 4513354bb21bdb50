// Stand-in of the host IDE platform.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger(c: Class<*>) {
  private val log = java.util.logging.Logger.getLogger(c.name)

  fun isDebugEnabled(): Boolean = log.isLoggable(Level.FINE)

  fun debug(message: String) = log.fine(message)

  companion object {
    fun getInstance(c: Class<*>) = Logger(c)
  }
}
