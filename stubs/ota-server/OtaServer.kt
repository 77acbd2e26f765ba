/*
 * Replacement for the update server ota-download.example, which cannot be had here: an HTTPS file
 * server on this machine's port 443 that answers GET /path with the bytes of that file under the
 * folder it is given (200), or 404 when there is no such file. Its TLS key pair is the one the
 * JVM's javax.net.ssl.keyStore setting names.
 */
package otaserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.net.ssl.SSLContext

class OtaServer(root: File) : AutoCloseable {
  private val root = root.canonicalFile

  private val server =
    HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
      httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
      createContext("/") { exchange -> serve(exchange) }
      start()
    }

  private fun serve(exchange: HttpExchange) {
    try {
      val file = File(root, exchange.requestURI.path).canonicalFile
      if (!file.isFile || !file.path.startsWith(root.path + File.separator)) {
        exchange.sendResponseHeaders(404, -1)
        return
      }
      val bytes = file.readBytes()
      exchange.sendResponseHeaders(200, bytes.size.toLong())
      exchange.responseBody.write(bytes)
    } finally {
      exchange.close()
    }
  }

  override fun close() = server.stop(0)
}
