package online.telderia.floravivo.byok

import java.io.BufferedReader

/** A stand-in server from stubs/, started from the project root; [lines] holds its first [count] lines. */
class StandIn(script: String, count: Int, vararg args: String) : AutoCloseable {
    private val process = ProcessBuilder("python3", "stubs/$script", "--port", "0", *args)
        .redirectError(ProcessBuilder.Redirect.INHERIT).start()
    val lines: List<String> = process.inputStream.bufferedReader().let { r: BufferedReader ->
        List(count) { r.readLine() ?: error("$script stopped before it was ready") }
    }
    val port: Int = lines[0].removePrefix("listening on ").trim().toInt()

    override fun close() {
        process.destroy()
    }
}
