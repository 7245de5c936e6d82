/*
 * Copies the uri's bytes under a size cap, rechecks the epoch, then imports the UTF-8 text; every
 * throw, cancellation included, becomes Result.failure.
 */
package online.telderia.floravivo

import android.app.Application
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import online.telderia.floravivo.memory.LocalMemoryStore

// Reads a memory backup from the given uri (at most 5 MiB) and imports it, unless the memory epoch changed meanwhile.
internal suspend fun CoroutineScope.importMemoryBackupResult(
    model: FloraViewModel,
    uri: Uri,
    epoch: Long,
): Result<LocalMemoryStore.ImportResult> =
    try {
        val bytes = model.getApplication<Application>().contentResolver.openInputStream(uri)?.use { input ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(8 * 1024)
            var total = 0
            while (true) {
                // Lets a cancelled scope stop the copy between chunks.
                ensureActive()
                val read = input.read(buf)
                if (read < 0) break
                total += read
                // Limit is 5,242,880 bytes, tested before writing so excess is never buffered.
                if (total > 5 * 1024 * 1024) error("too big")
                out.write(buf, 0, read)
            }
            out.toByteArray()
        } ?: error("unreadable")
        ensureActive()
        // A changed epoch during reading aborts before anything is imported.
        if (model.memoryEpoch.get() != epoch) error("Memory restore was cancelled.")
        Result.success(model.memory.importJson(bytes.toString(Charsets.UTF_8)))
    } catch (t: Throwable) {
        Result.failure(t)
    }
