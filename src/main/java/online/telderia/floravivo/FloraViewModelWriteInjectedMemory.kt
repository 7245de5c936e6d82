package online.telderia.floravivo

import java.io.File
import kotlinx.coroutines.CoroutineScope

// Writes the given memory json to the file.
internal suspend fun CoroutineScope.writeInjectedMemory(f: File, json: String) {
    // Replaces any existing content, encoded as UTF-8.
    f.writeText(json)
}
