/*
 * Runs a memory tidy-up pass that sends the last day's reflection turns and up to 200 reviewable
 * facts to the user's own brain. It parses the reply into operations, drops duplicates and applies
 * the rest only if memory is unchanged since the pass began. maybeRun checks settings, charging
 * and local hour first, while run always proceeds. Both hold one mutex shared by every instance,
 * so passes never overlap. An injected operation replaces reflect unless it returns null, and
 * every outcome is a short status string.
 */
package online.telderia.floravivo

import android.content.Context
import android.util.Log
import java.time.Instant
import java.time.ZoneId
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import online.telderia.floravivo.byok.BrainConfigStore
import online.telderia.floravivo.byok.ChatCompletionsClient
import online.telderia.floravivo.byok.DirectBrain
import online.telderia.floravivo.memory.LocalMemoryStore
import online.telderia.floravivo.memory.MemoryDedupe
import online.telderia.floravivo.memory.MemoryEpisodePolicy
import online.telderia.floravivo.memory.MemoryExtractor
import online.telderia.floravivo.memory.MemoryReflection
import online.telderia.floravivo.memory.MemorySettings

class ReflectionRunner(
    context: Context,
    private val clock: () -> Long,
    private val operation: (suspend (Long) -> String?)?,
) {
    /**
     * Production form: wall-clock time and no override, so reflect always does the work.
     */
    constructor(context: Context) : this(context, { System.currentTimeMillis() }, null)

    private val app = context.applicationContext
    private val store = LocalMemoryStore.get(app)
    private val settings = MemorySettings(app)

    /**
     * Returns null when the gate refuses; the hour comes from the device's default time zone.
     */
    suspend fun maybeRun(charging: Boolean): String? = reflectionMutex.withLock {
        val now = clock()
        val hour = Instant.ofEpochMilli(now).atZone(localZone()).hour
        if (!allowed(settings.autoLearn, charging, hour, now, settings.lastReflectionAt)) return@withLock null
        runLocked(now)
    }

    suspend fun run(now: Long = clock()): String = reflectionMutex.withLock { runLocked(now) }

    private suspend fun runLocked(now: Long): String {
        // A null from operation falls back to reflect. Any thrown error other than cancellation
        // becomes "failed: <class name>" rather than propagating.
        val result = runCatching { operation?.invoke(now) ?: reflect(now) }.fold(
            onSuccess = { it },
            onFailure = {
                if (it is CancellationException) throw it
                "failed: ${it::class.java.simpleName}"
            },
        )
        Log.i(TAG, "Reflection run finished")
        // Only the first 300 characters are logged, and a logging failure is ignored so the result
        // still returns.
        runCatching { ConvLog(app).event("memory_reflect", result.take(300)) }
        return result
    }

    private suspend fun reflect(now: Long): String {
        val brainStore = BrainConfigStore(app)
        if (!brainStore.directReady()) return "skipped: not thinking with your keys"
        // Stamped before the emptiness check and the brain call, so a "nothing to tidy" or failed
        // pass still counts as the last run for later gating.
        settings.lastReflectionAt = now
        // Captured before reading, so a memory edit made during the slow brain call makes applying
        // return null and the pass reports a cancel.
        val expectedGeneration = store.learningGeneration()
        val turns = MemoryEpisodePolicy.reflectionTurns(store.episodesSince(now - DAY_MS))
        val facts = store.factsForReview().take(200)
        // A pass needs at least one turn or two facts.
        if (turns.isEmpty() && facts.size < 2) return "skipped: nothing to tidy"
        val date = Instant.ofEpochMilli(now).atZone(localZone()).toLocalDate().toString()
        UsageLog.install()
        val raw = DirectBrain(brainStore, ChatCompletionsClient()).completeRaw(
            MemoryReflection.SYSTEM_PROMPT,
            MemoryReflection.userPrompt(date, turns, facts),
            900,
            "tidy",
        ) ?: return "no reply from brain"
        val ops = MemoryExtractor.parse(raw, facts.map { it.id }.toSet(), 10)
        val (essential, duplicateSkipped) = MemoryDedupe.filter(ops, facts)
        // Rechecks coroutine cancellation and the learning switch after the brain call, before
        // anything is written.
        coroutineContext.ensureActive()
        if (!settings.autoLearn) return "cancelled: learning is off"
        val applySkipped = mutableListOf<String>()
        val applied = store.applyOpsIfCurrent(essential, expectedGeneration, facts, applySkipped)
            ?: return "cancelled: memory was changed"
        val skipped = duplicateSkipped + applySkipped
        // E.g. "turns=3 facts=5 ops=2 applied=1 skipped=1 :: a || b".
        return "turns=${turns.size} facts=${facts.size} ops=${ops.size} applied=${applied.size} skipped=${skipped.size}" +
            (if (applied.isEmpty()) "" else " :: ${applied.joinToString("; ")}") +
            (if (skipped.isEmpty()) "" else " || ${skipped.joinToString("; ")}")
    }

    companion object {
        /**
         * Held in the companion so it is shared across instances.
         */
        private val reflectionMutex = Mutex()
        private const val TAG = "FloraReflect"
        private const val DAY_MS = 86_400_000L

        fun allowed(
            autoLearn: Boolean,
            charging: Boolean,
            hour: Int,
            now: Long,
            lastAt: Long,
        ) = autoLearn && MemoryReflection.shouldRun(charging, hour, now, lastAt)

        /**
         * "turns=3 … skipped=1 :: a || b" becomes "turns=3 … skipped=1", capped at 120 characters.
         */
        fun summary(result: String) =
            result.substringBefore(" :: ").substringBefore(" || ").take(120)

        private fun localZone() = ZoneId.systemDefault()
    }
}
