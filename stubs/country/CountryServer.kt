// Replacement of the country look-up server: answers each GET with the country of the caller's address.
package country

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

fun main(args: Array<String>) {
  val countries = args.drop(1).map { it.substringBefore('=') to it.substringAfter('=') }
  val server = HttpServer.create(InetSocketAddress("127.0.0.1", args[0].toInt()), 0)
  server.createContext("/") { exchange ->
    val address = exchange.remoteAddress.address.hostAddress
    val country = countries.firstOrNull { address.startsWith(it.first) }?.second
    exchange.sendResponseHeaders(if (country == null) 404 else 200, 0)
    exchange.responseBody.use { it.write((country ?: "").toByteArray()) }
  }
  server.start()
}
