/*
 * Checks the trace-consent decision against the stubbed platform, giving each case a fresh
 * in-memory Application whose look-up URL points at a local country server started once for the
 * class. canCollect asks TraceConsentManager directly once the IP check has finished, while start
 * runs the stubbed IDE main with the given input and returns what it printed. Application.current,
 * system properties and System.in/out are global, so the tests cannot run concurrently.
 */
package com.intellij.platform.trace.consent

import com.intellij.ide.gdpr.ConsentOptions
import com.intellij.ide.gdpr.DataCollectionAgreement
import com.intellij.ide.gdpr.trace.TraceConsentManager
import com.intellij.openapi.application.Application
import com.intellij.openapi.components.service
import com.intellij.ui.LicensingFacade
import com.intellij.util.getApplication
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.ServerSocket
import kotlin.concurrent.thread
import com.intellij.idea.main as startIde
import country.main as startLookUpServer

/**
 * The two strings differ only in one character, F versus C.
 */
private const val NON_COMMERCIAL = "0000000000F00000000000000000D0"
private const val COMMERCIAL = "0000000000C00000000000000000D0"

class TraceConsentTest {
  /**
   * Registry reads system properties before descriptor defaults, so a false left by the last test
   * must be cleared.
   */
  @BeforeEach
  fun newApplication() {
    System.clearProperty("trace.data.collection.enabled")
    application(germany)
  }

  @Test
  fun `the consent is offered only while nothing hides it`() {
    assertTrue(canCollect())
    assertFalse(canCollect { agreement = DataCollectionAgreement.YES }, "choice made")
    assertFalse(canCollect(NON_COMMERCIAL.replaceRange(28, 29, "C")), "Chinese license")
    assertFalse(canCollect(NON_COMMERCIAL.take(28)), "metadata too short")
    assertFalse(canCollect(null), "no license")
    assertFalse(canCollect(url = china), "Chinese address")
    // ServerSocket(0) frees its port at once, so nothing listens there; the request fails and the
    // IP flag keeps its default true.
    assertFalse(canCollect(url = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"), "no look-up server")
    System.setProperty("trace.data.collection.enabled", "false")
    assertFalse(canCollect(), "registry flag off")
  }

  @Test
  fun `a non-commercial user is informed once idle`() {
    val out = start("", NON_COMMERCIAL)
    assertTrue(out.contains(TraceConsentBundle.message("notification.trace.data.sharing.non.commercial.text")))
    assertTrue(out.contains("traceDataCollectionNonComPermission: YES"))
  }

  @Test
  fun `a commercial license arriving after a non-commercial yes asks the user`() {
    ConsentOptions.getInstance().setTraceDataCollectionNonComPermission(true)
    // With --change, the license is set only after the startup activities and the listeners are
    // then notified; y answers the dialog.
    val out = start("y\n", "--change", COMMERCIAL)
    assertTrue(out.contains(TraceConsentBundle.message("notification.trace.data.sharing.commercial.text")))
    assertTrue(out.contains("traceDataCollectionComPermission: YES"))
  }

  @Test
  fun `an internal user is asked with the settings menu name`() {
    val out = start("n\n", COMMERCIAL, "dev@vendor.example")
    assertTrue(out.contains(TraceConsentBundle.message("notification.trace.data.sharing.internal.text", "Settings")))
    assertTrue(out.contains("traceDataCollectionComPermission: NO"))
  }

  @Test
  fun `a choice made during the idle wait drops the dialog`() {
    var out = ""
    // The agreement is set on the shared Application after 2000 ms, during the IDE's idle wait;
    // join makes the thread's write to out visible here.
    val ide = thread { out = start("", NON_COMMERCIAL) }
    Thread.sleep(2000)
    getApplication().agreement = DataCollectionAgreement.YES
    ide.join()
    assertTrue(out.contains("traceDataCollectionNonComPermission: UNDEFINED"))
    assertFalse("trace.non.commercial.popup.id" in getApplication().ranOnce)
  }

  private fun application(url: String) {
    System.setProperty("trace.consent.ip.check.url", url)
    Application.current = Application()
  }

  /**
   * The service must be created and its request joined before asking, else the flag may still hold
   * its default; license and setUp come last. Null metadata means no license.
   */
  private fun canCollect(metadata: String? = NON_COMMERCIAL, url: String = germany, setUp: Application.() -> Unit = {}): Boolean {
    application(url)
    service<ChineseIPCheckService>()
    runBlocking { getApplication().job.children.toList().joinAll() }
    getApplication().apply { license = metadata?.let { LicensingFacade(it, null) } }.setUp()
    return getApplication().getService(TraceConsentManager::class.java).canCollectTraceConsent()
  }

  private fun start(input: String, vararg args: String): String {
    System.setIn(input.byteInputStream())
    val out = ByteArrayOutputStream()
    val stdout = System.out
    System.setOut(PrintStream(out, true))
    // finally restores stdout even if main throws, and autoflush puts every printed line into out.
    try { startIde(arrayOf(*args)) } finally { System.setOut(stdout) }
    return out.toString()
  }

  companion object {
    private val germany = lookUpServer("127.=DE")
    private val china = lookUpServer("127.=CN")

    /**
     * 127.=DE maps every caller address starting with 127. to DE, so the service's loopback
     * request gets DE, or CN for china.
     */
    private fun lookUpServer(countries: String): String {
      val port = ServerSocket(0).use { it.localPort }
      startLookUpServer(arrayOf("$port", countries))
      return "http://127.0.0.1:$port/"
    }
  }
}
