/*
 * Builds a diagnostics export from app and device info plus either stored memory facts or the
 * conversation log, and writes it under filesDir/diag_export.
 */
package online.telderia.floravivo

import android.app.Application
import android.os.Build
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// Writes the diagnostics export file for FloraViewModel.buildDiagnosticsExport; null on failure.
internal class FloraViewModelDiagnosticsFile(
    private val model: FloraViewModel,
    private val kind: String,
) {
    /**
     * Any Exception thrown while building or writing becomes a null result instead of reaching the
     * caller.
     */
    suspend operator fun invoke(): File? = try {
            // chatModel and visionModel both take activeModelId().
            val info = DiagnosticsExport.SafeInfo(
                appVersion = "0.5.77 (82)",
                brainMode = if (model.brainConfig.directReady()) "direct" else "hub",
                chatModel = model.activeModelId(),
                visionModel = model.activeModelId(),
                deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
                androidVersion = "${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})",
            )
            // The stamp is formatted in the Johannesburg time zone whatever the device zone is,
            // followed by a fixed label literal.
            val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'SAST'", Locale.UK).apply {
                timeZone = TimeZone.getTimeZone("Africa/Johannesburg")
            }.format(Date())
            // Only kind "memory" picks the memory dump; any other value gives the conversation
            // log.
            val (fname, text) = if (kind == "memory") {
                // A failing memory read falls back to no facts, so the dump is still written.
                val facts = runCatching { model.memory.all() }.getOrElse { emptyList() }
                "flora-memory-dump.txt" to DiagnosticsExport.memoryDumpExport(
                    info,
                    stamp,
                    facts.map { it.text },
                )
            } else {
                "flora-conversation-log.txt" to DiagnosticsExport.conversationExport(
                    info,
                    stamp,
                    model.convLog.snapshotText(),
                )
            }
            val dir = File(model.getApplication<Application>().filesDir, "diag_export").apply { if (!exists()) mkdirs() }
            // Fixed file names mean each export overwrites the previous one of the same kind.
            File(dir, fname).apply { writeText(text) }
        } catch (e: Exception) {
            null
        }
}
