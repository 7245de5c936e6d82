/*
 * Writes the JSON export of memory to a dated file under filesDir/diag_export, returning null if
 * anything throws.
 */
package online.telderia.floravivo

import android.app.Application
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// Writes the memory backup file for FloraViewModel.buildMemoryBackup; null on failure.
internal class FloraViewModelMemoryBackupFile(
    private val model: FloraViewModel,
) {
    /**
     * Catches Throwable, so errors as well as exceptions give null.
     */
    suspend operator fun invoke(): File? = try {
            val json = model.memory.exportJson()
            // Day-only stamp: backups made on the same day share a name and overwrite each other,
            // while later days add new files.
            val stamp = SimpleDateFormat("yyyy-MM-dd", Locale.UK).apply {
                timeZone = TimeZone.getTimeZone("Africa/Johannesburg")
            }.format(Date())
            val dir = File(model.getApplication<Application>().filesDir, "diag_export").apply { if (!exists()) mkdirs() }
            File(dir, "flora-memory-$stamp.json").apply { writeText(json) }
        } catch (t: Throwable) {
            null
        }
}
