// Stand-in for the release list server that ixlavik/Releases.kt fetches: serves releases/releases.json on 127.0.0.1.
package releases

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/**
 * Serves the release list at `http://127.0.0.1:<port>/releases.json`; port 0 takes a free port.
 */
fun startReleasesServer(port: Int): HttpServer {
    val body = Thread.currentThread().contextClassLoader.getResource("releases/releases.json")!!.readBytes()
    return HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/releases.json") { exchange ->
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
}

fun main(args: Array<String>) {
    val server = startReleasesServer(args.firstOrNull()?.toInt() ?: 8765)
    println("Serving the release list at http://127.0.0.1:${server.address.port}/releases.json")
}
