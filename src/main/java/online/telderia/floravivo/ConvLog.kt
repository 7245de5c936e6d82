package online.telderia.floravivo

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Append-only, human-readable conversation log kept in a private app file.
 * Kind and body are redacted and flattened to one line before writing; the file
 * is trimmed to its newest lines once it grows past its size limit.
 */
class ConvLog(context: Context) {

    private companion object {
        const val FILE_NAME = "flora_conv.log"
        const val TAG = "FloraConv"
        const val MAX_BYTES = 256 * 1024L   // trim to a recent tail when exceeded
        const val KEEP_LINES = 400
    }

    private val file = File(context.applicationContext.filesDir, FILE_NAME)
    /**
     * Timestamps use a fixed zone rather than the device's, and carry no year.
     */
    private val ts = SimpleDateFormat("MM-dd HH:mm:ss", Locale.UK)
        .apply { timeZone = TimeZone.getTimeZone("Africa/Johannesburg") }

    fun user(channel: String, text: String) = write("USER/$channel", text)

    fun reply(text: String, mood: Mood?, source: String) =
        write("FLORA/$source", "mood=${mood ?: "-"} :: $text")

    /** Records a system event, with optional detail. */
    fun event(what: String, detail: String = "") =
        write("EVENT", if (detail.isBlank()) what else "$what :: $detail")

    /**
     * Returns the redacted contents of the log without changing the file. Input
     * above 1 MiB of characters is replaced by a short notice; a missing file or a
     * read failure yields an empty string.
     */
    fun snapshotText(): String = try {
        if (file.exists()) {
            file.bufferedReader().use { reader ->
                val out = StringBuilder()
                val buffer = CharArray(8192)
                var result: String
                while (true) {
                    val charsRead = reader.read(buffer)
                    if (charsRead < 0) {
                        result = DiagnosticRedaction.redact(out.toString())
                        break
                    }
                    // The limit is checked before appending, so a log over 1,048,576 characters is
                    // replaced whole by the notice rather than cut short.
                    if (out.length + charsRead > DiagnosticRedaction.MAX_INPUT_CHARS) {
                        result = "[diagnostic text omitted: input too large]"
                        break
                    }
                    out.appendRange(buffer, 0, charsRead)
                }
                // The `use` block returns this value, so the reader is closed on either exit.
                result
            }
        } else {
            ""
        }
    } catch (e: Exception) {
        Log.w(TAG, "conv log snapshot failed: ${e.javaClass.simpleName}")
        ""
    }

    /**
     * Deletes the log file. Returns false when the file is still present after
     * the attempt or deleting it failed.
     */
    fun clear(): Boolean = try {
        // An already missing file counts as cleared and returns true.
        !file.exists() || file.delete()
    } catch (e: Exception) {
        Log.w(TAG, "conv log clear failed: ${e.javaClass.simpleName}")
        false
    }

    private fun write(kind: String, body: String) {
        // Kinds are redacted, flattened and capped at 80 characters so a caller-supplied channel
        // or source cannot break the bracketed line format.
        val safeKind = DiagnosticRedaction.redact(kind).oneLine().take(80)
        val veiled = DiagnosticRedaction.redact(body).oneLine()
        val line = "${ts.format(Date())} [$safeKind] $veiled"
        Log.i(TAG, "[$safeKind] ${body.length} chars")   // logcat gets a length, never content
        try {
            // Trimming runs before the append once the file passes 262,144 bytes and keeps only
            // the newest 400 lines; if those lines still exceed the limit, every later write trims
            // again.
            if (file.exists() && file.length() > MAX_BYTES) trim()
            file.appendText(line + "\n")
        } catch (e: Exception) {
            // Only the exception class is logged, never its message.
            Log.w(TAG, "conv log write failed: ${e.javaClass.simpleName}")
        }
    }

    private fun trim() = try {
        val tail = file.readLines().takeLast(KEEP_LINES)
        file.writeText(tail.joinToString("\n") + "\n")
    } catch (e: Exception) { /* trim failure is non-critical */ }

    /**
     * Collapsing all whitespace keeps one entry per line, which trimming by line count relies on;
     * bodies are capped at 500 characters after trimming.
     */
    private fun String.oneLine() =
        replace("\n", " ").replace(Regex("\\s+"), " ").trim().take(500)
}
