package online.telderia.floravivo

import java.io.File
import kotlinx.coroutines.CoroutineScope
import online.telderia.floravivo.memory.LocalMemoryStore

// Imports memory json read from the given file.
internal suspend fun CoroutineScope.importMemoryForTest(
    model: FloraViewModel,
    f: File,
): LocalMemoryStore.ImportResult {
    // Unlike the backup import, this has no size limit and no epoch check.
    return model.memory.importJson(f.readText())
}
