/*
 * Runs one debug memory command, chosen by verb, against the view model's memory store and logs
 * only sizes, counts and ids, never fact text. Most store calls sit in runCatching, so a failure
 * logs a fallback value (-1, empty, null) instead of throwing. Verbs that change the store then
 * call refreshMemoryUi. Export and import share one file in app storage: export writes it, and
 * import reads it and then deletes it.
 */
package online.telderia.floravivo

import android.app.Application
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The "mem" debug verb dispatch: runs one memory command ([verb] with [arg]) against the
 * memory store and logs status lines under [tag]. Unknown verbs log a usage hint sized by
 * [trimmed].
 */
internal suspend fun FloraViewModel.injectMemoryForTest(
    verb: String,
    tag: String,
    arg: String,
    trimmed: String,
) {
    when (verb) {
        // Export/import the memory test file (status only; no content logged).
        "export" -> {
            val f = java.io.File(getApplication<Application>().filesDir, "flora_memory_test_export.json")
            // The JSON is built and written in two separate IO steps, and the log reports its
            // character length.
            val json = withContext(Dispatchers.IO) { exportMemoryJsonForTest(this@injectMemoryForTest) }
            withContext(Dispatchers.IO) { f.writeText(json) }
            Log.i(tag, "export -> bytes=${json.length} facts=${memory.count()} file=${f.name}")
        }
        "import" -> {
            val f = java.io.File(getApplication<Application>().filesDir, "flora_memory_test_export.json")
            // A failed import is logged by its exception's simple class name instead of being
            // thrown.
            val res = runCatching { withContext(Dispatchers.IO) { importMemoryForTest(this@injectMemoryForTest, f) } }
            // The file is deleted whether or not the import succeeded, so a second import fails
            // until a new export is made.
            withContext(Dispatchers.IO) { f.delete() }
            Log.i(tag, "import -> ${res.getOrNull() ?: "failed: ${res.exceptionOrNull()?.javaClass?.simpleName}"} count=${memory.count()}")
            refreshMemoryUi()
        }
        // Checks whether an auto-captured fact with the given id is actually removed.
        "forget_auto" -> {
            // Only facts with source "auto" match, so a user fact with this id leaves removed
            // false and is never forgotten.
            val victim = memory.all().firstOrNull { it.id == arg && it.source == "auto" }
            val removed = if (victim == null) false else {
                memory.forget(victim.id)
                // removed is true only if no fact with this id remains after forget.
                memory.all().none { it.id == arg }
            }
            convLog.event("memory_repair", "autoFactRemoved=$removed")
            refreshMemoryUi()
        }
        "recall" -> {
            // If recall fails, the block is empty, so the log shows blockLen=0 and lines=0.
            val block = runCatching { memory.recallBlock(arg) }.getOrDefault("")
            Log.i(tag, "recall chars=${arg.length} -> blockLen=${block.length} lines=${block.lines().count { it.isNotBlank() }}")
        }
        "dump" -> {
            val facts = runCatching { memory.all() }.getOrDefault(emptyList())
            Log.i(tag, "dump count=${facts.size}")
            facts.forEach { f -> Log.i(tag, "  fact id=${f.id} imp=${f.importance} kind=${f.kind} chars=${f.text.length}") }
        }
        "save" -> {
            // If remember fails, f is null and the log shows id=null.
            val f = runCatching { memory.remember(arg, source = "user", importance = 2) }.getOrNull()
            Log.i(tag, "save chars=${arg.length} -> id=${f?.id} count=${memory.count()}")
            refreshMemoryUi()
        }
        "clear" -> {
            runCatching { memory.clear() }
            // A count of -1 means the count call itself failed.
            Log.i(tag, "cleared -> count=${runCatching { memory.count() }.getOrDefault(-1)}")
            refreshMemoryUi()
        }
        "count" -> Log.i(tag, "count=${runCatching { memory.count() }.getOrDefault(-1)}")
        "teach" -> {
            // Runs the teach trigger directly on the argument.
            val taught = runCatching { memory.maybeTeach(arg) }.getOrNull()
            // captured is true when maybeTeach returned non-null text, and savedChars is that
            // text's length.
            Log.i(tag, "teach chars=${arg.length} -> captured=${taught != null} savedChars=${taught?.length ?: 0} count=${memory.count()}")
            refreshMemoryUi()
        }
        else -> Log.w(tag, "unknown mem command (${trimmed.length} chars; use teach:/save:/recall:/count/dump/clear/export/import)")
    }
}
