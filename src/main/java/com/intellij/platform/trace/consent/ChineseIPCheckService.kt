/*
 * Launches, on construction, an IO coroutine on the given scope that fetches the URL stored under
 * the registry key and sets the flag from the reply; readers see the default until that coroutine
 * finishes.
 */
package com.intellij.platform.trace.consent

import com.intellij.openapi.components.Service
import com.intellij.openapi.util.registry.Registry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.IOException
import java.net.URL

/**
 * Asks the country look-up service for the country of this machine's address.
 */
@Service(Service.Level.APP)
class ChineseIPCheckService(coroutineScope: CoroutineScope) {
  /**
   * `false` only once an answer other than `CN` has come.
   */
  @Volatile
  var hasChineseIP = true
    private set

  init {
    coroutineScope.launch(Dispatchers.IO) {
      try {
        // Only an exact trimmed CN keeps true; a malformed URL, a refused connection or an HTTP
        // error status throws IOException and leaves the flag as it was.
        hasChineseIP = URL(Registry.stringValue(IP_CHECK_URL_KEY)).readText().trim() == "CN"
      }
      catch (_: IOException) {
      }
    }
  }
}

private const val IP_CHECK_URL_KEY = "trace.consent.ip.check.url"
