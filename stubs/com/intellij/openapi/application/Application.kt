// Stand-in of the host IDE platform.
package com.intellij.openapi.application

import com.intellij.ide.gdpr.DataCollectionAgreement
import com.intellij.ui.LicensingFacade
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.swing.Swing
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

val Dispatchers.EDT get() = Dispatchers.Swing

/** The application: reads the plug-in descriptor and keeps all state in memory. */
class Application {
  private val descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
    .parse(Application::class.java.getResourceAsStream("/META-INF/plugin.xml"))
  private val services = HashMap<Class<*>, Any>()
  val job = SupervisorJob()
  /**
   * Fixed at false here; the platform's Application derives these from how it was started.
   */
  val isUnitTestMode = false
  val isHeadlessEnvironment = false
  val isCommandLine = false
  var license: LicensingFacade? = null
  var agreement = DataCollectionAgreement.NOT_SET
  val ranOnce = HashSet<String>()

  fun tags(name: String): List<Element> =
    descriptor.getElementsByTagName(name).let { list -> (0 until list.length).map { list.item(it) as Element } }

  @Synchronized
  fun <T> getService(c: Class<T>): T = services.getOrPut(c) { newInstance(c, CoroutineScope(job)) } as T

  /** Creates [c], or the class registered for it, with the constructor that takes most of [args]. */
  fun newInstance(c: Class<*>, vararg args: Any): Any {
    val registered = tags("applicationService").find { it.getAttribute("serviceInterface") == c.name }
    val constructor = (registered?.let { Class.forName(it.getAttribute("serviceImplementation")) } ?: c).declaredConstructors
      .filter { it.parameterTypes.withIndex().all { (i, type) -> type.isInstance(args.getOrNull(i)) } }
      .maxBy { it.parameterCount }
    constructor.isAccessible = true
    return constructor.newInstance(*args.copyOf(constructor.parameterCount))
  }

  companion object {
    var current = Application()
  }
}
