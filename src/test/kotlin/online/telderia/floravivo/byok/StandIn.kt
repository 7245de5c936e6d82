package online.telderia.floravivo.byok

import java.io.BufferedReader
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI

/** A stand-in server from stubs/, started from the project root; [lines] holds its first [count] lines. */
class StandIn(script: String, count: Int, vararg args: String) : AutoCloseable {
    private val process = ProcessBuilder("python3", "stubs/$script", "--port", "0", *args)
        .redirectError(ProcessBuilder.Redirect.INHERIT).start()
    private val out: BufferedReader = process.inputStream.bufferedReader()
    val lines: List<String> = List(count) { out.readLine() ?: error("$script stopped before it was ready") }
    val port: Int = lines[0].removePrefix("listening on ").trim().toInt()

    /** The stand-in's next line of output, or null when it has printed no more yet. */
    fun next(): String? = if (out.ready()) out.readLine() else null

    override fun close() {
        process.destroy()
    }
}

/** Runs [block] with every connection sent to a closed loopback port, so public hosts fail here and nothing leaves the machine. */
fun <T> throughClosedLoopback(block: () -> T): T {
    val port = ServerSocket(0).use { it.localPort }
    val saved = ProxySelector.getDefault()
    ProxySelector.setDefault(object : ProxySelector() {
        override fun select(uri: URI?) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port)))
        override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
    })
    try {
        return block()
    } finally {
        ProxySelector.setDefault(saved)
    }
}
