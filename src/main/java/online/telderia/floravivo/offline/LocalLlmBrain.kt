/*
 * Runs an on-device LiteRT model both as a chat Brain and as a timing tool. chat and measure share
 * one lock, so the cached engine, its backend name and the rolling history are used by one caller
 * at a time. open reuses the engine only when the backend matches and otherwise reloads. ask
 * builds a fresh conversation from the system text and past turns on every call.
 */
package online.telderia.floravivo.offline

import android.app.ActivityManager
import android.content.Context
import android.os.Debug
import android.os.SystemClock
import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Content
import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.Conversation
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.ExperimentalApi
import com.google.ai.edge.litertlm.ExperimentalFlags
import com.google.ai.edge.litertlm.Message
import java.io.File
import online.telderia.floravivo.Edition
import online.telderia.floravivo.HubClient
import online.telderia.floravivo.byok.Brain
import online.telderia.floravivo.byok.DirectBrain
import online.telderia.floravivo.byok.ProviderRequest

/**
 * Adapter that lets LocalLlmBrain work through LlmEngine rather than LiteRT's Engine directly.
 */
private class LiteRtEngine(private val engine: Engine) : LlmEngine {
    override fun initialize() = engine.initialize()
    override fun close() = engine.close()
    override fun createConversation(config: ConversationConfig): Conversation =
        engine.createConversation(config)
}

private fun openLiteRtEngine(modelPath: String, backend: String, cachePath: String): LlmEngine {
    // Only the exact string "gpu" selects the GPU; any other value, such as "cpu", gets the CPU.
    val tier = if (backend == "gpu") Backend.GPU() else Backend.CPU()
    return LiteRtEngine(Engine(EngineConfig(modelPath, tier, null, null, 2048, null, cachePath)))
}

/**
 * The on-device model as a [Brain]: text only, short replies, a small rolling history. The
 * engine is opened on first use and kept until [release]; any engine failure releases it and
 * fails the turn, so the caller's own fallback line is used.
 */
class LocalLlmBrain(
    private val context: Context,
    private val modelFile: () -> File,
    isReady: () -> Boolean,
    private val log: (String, String) -> Unit,
) : Brain {
    /**
     * The function is called on every chat and measure, so readiness can change after
     * construction.
     */
    private val ready = isReady
    /**
     * Guards engine, engineBackend and history.
     */
    private val lock = Any()
    private var engine: LlmEngine? = null
    private var engineBackend: String? = null
    /**
     * Role and text pairs, with the role either "user" or "model", kept to
     * LocalPrompt.MAX_HISTORY_MESSAGES entries.
     */
    private val history = ArrayList<Pair<String, String>>()

    override fun isReady(): Boolean = ready()

    override fun chat(
        text: String,
        tainted: Boolean,
        personaMode: String?,
        personaBoldness: Int?,
        imageB64: String?,
        bridge: Boolean,
        fast: Boolean,
        senses: Map<String, Any?>?,
        memoryBlock: String?,
        onToken: ((String) -> Unit)?,
        request: ProviderRequest?,
    ): HubClient.ChatResult {
        // Checked before any work and again after the model returns, so a request that ended
        // during the long model call is not reported Ok.
        request?.terminalError()?.let { return HubClient.ChatResult.Err(it) }
        if (!imageB64.isNullOrBlank()) return HubClient.ChatResult.Err("offline brain cannot see images")
        if (!ready()) return HubClient.ChatResult.Err("offline brain not ready")
        val system = LocalPrompt.system(
            memoryBlock, DirectBrain.sensesLine(senses), DirectBrain.clockLine(System.currentTimeMillis()),
        )
        // The lock is held across model loading and inference, so a concurrent chat or measure
        // waits for the whole turn.
        val reply = synchronized(lock) {
            try {
                // Uses the first backend the current Edition lists. The history is appended only
                // after a successful answer, so a failed turn leaves it unchanged.
                ask(open(Edition.current.offlineBrainBackends.first()), system, LocalPrompt.trimHistory(history), text)
                    .second.also {
                        history += "user" to text
                        history += "model" to it
                        // With a cap of 6, adding a pair to 6 entries makes 8, and the two oldest
                        // are dropped.
                        while (history.size > LocalPrompt.MAX_HISTORY_MESSAGES) history.removeAt(0)
                    }
            } catch (e: Throwable) {
                // Native load and inference errors are Errors, not Exceptions; both fail the turn.
                log("offline_brain_failed", e.javaClass.simpleName)
                // Dropping the engine makes the next turn load it again from scratch.
                releaseLocked()
                return HubClient.ChatResult.Err("offline brain failed")
            }
        }
        request?.terminalError()?.let { return HubClient.ChatResult.Err(it) }
        // At this point the exchange is already recorded in history.
        if (reply.isBlank()) return HubClient.ChatResult.Err("empty reply")
        // The whole reply reaches onToken in one call, and errors thrown by the callback are
        // ignored.
        runCatching { onToken?.invoke(reply) }
        return HubClient.ChatResult.Ok(reply)
    }

    /** Loads the model on [backend] afresh, with the engine's benchmark on, and times one answer to [prompt]. */
    @OptIn(ExperimentalApi::class)
    fun measure(prompt: String, backend: String): LocalBrainMeasurement = synchronized(lock) {
        // Releasing first makes the timing include a cold load on the requested backend.
        releaseLocked()
        val rssBefore = rssMb()
        val availBefore = memory().availMem shr 20
        try {
            check(ready()) { "the model is not downloaded and checked" }
            // This is a global flag; the finally block turns it off again even when the run fails.
            ExperimentalFlags.enableBenchmark = true
            val t0 = SystemClock.elapsedRealtime()
            val opened = open(backend)
            val t1 = SystemClock.elapsedRealtime()
            // keep = true leaves the conversation open so its benchmark info can be read. No
            // history, memory, senses or clock text is used.
            val (conversation, reply) = ask(opened, LocalPrompt.system(null, "", ""), emptyList(), prompt, keep = true)
            val t2 = SystemClock.elapsedRealtime()
            val bench = try { conversation.getBenchmarkInfo() } finally { conversation.close() }
            val after = memory()
            // Load time is t1 - t0 and answer time is t2 - t1. Debug.getPss gives kilobytes, so
            // shr 10 yields megabytes, and availMem in bytes uses shr 20.
            LocalBrainMeasurement(
                true, "", backend, t1 - t0, t2 - t1, reply,
                bench.lastDecodeTokensPerSecond, bench.lastPrefillTokensPerSecond, bench.timeToFirstTokenInSecond,
                rssBefore, rssMb(), Debug.getPss() shr 10, availBefore, after.availMem shr 20, after.lowMemory,
            )
        } catch (e: Throwable) {
            log("offline_brain_test_failed", "backend=$backend error=${e.javaClass.simpleName}")
            releaseLocked()
            // A failed run still reports the memory readings, while its times and rates are zero.
            LocalBrainMeasurement(
                false, e.message ?: e.javaClass.simpleName, backend, 0, 0, "", 0.0, 0.0, 0.0,
                rssBefore, rssMb(), 0, availBefore, memory().availMem shr 20, false,
            )
        } finally {
            ExperimentalFlags.enableBenchmark = false
        }
    }

    /** Closes the engine and frees its memory; the next turn loads it again. */
    fun release() = synchronized(lock) { releaseLocked() }

    /**
     * The fields are cleared before close, and close errors are swallowed, so the engine counts as
     * gone even if close throws.
     */
    private fun releaseLocked() {
        val e = engine ?: return
        engine = null
        engineBackend = null
        runCatching { e.close() }
    }

    private fun open(backend: String): LlmEngine {
        // The same backend reuses the loaded engine; any other backend closes it first.
        engine?.let { if (engineBackend == backend) return it }
        releaseLocked()
        val cache = File(context.cacheDir, "offline-brain").apply { mkdirs() }
        return openLiteRtEngine(modelFile().absolutePath, backend, cache.absolutePath).also {
            // The engine is stored only after initialize returns, so one that fails to initialize
            // is never cached.
            it.initialize()
            engine = it
            engineBackend = backend
        }
    }

    /** One answer in a fresh conversation seeded with [past]; the conversation is closed unless [keep]. */
    private fun ask(
        engine: LlmEngine,
        system: String,
        past: List<Pair<String, String>>,
        text: String,
        keep: Boolean = false,
    ): Pair<Conversation, String> {
        // Any role other than "user" becomes a model message.
        val seed = past.map { (role, said) -> if (role == "user") Message.user(said) else Message.model(said) }
        val conversation = engine.createConversation(ConversationConfig(Contents.of(system), seed))
        val answer = try {
            // Only text parts of the answer are kept, joined without separators and trimmed.
            conversation.sendMessage(text, emptyMap()).contents.contents
                .filterIsInstance<Content.Text>().joinToString("") { it.text }.trim()
        } catch (e: Throwable) {
            // Closes the conversation and rethrows, so the caller's catch releases the engine.
            runCatching { conversation.close() }
            throw e
        }
        // With keep, the caller must close the conversation.
        if (!keep) conversation.close()
        return conversation to answer
    }

    private fun memory() = ActivityManager.MemoryInfo().also {
        // If the service is unavailable, MemoryInfo keeps its default values.
        context.getSystemService(ActivityManager::class.java)?.getMemoryInfo(it)
    }

    // Resident set size from the kernel's own accounting; 0 when it can't be read.
    private fun rssMb(): Long = runCatching {
        // VmRSS is given in kB, so the line "VmRSS: 153600 kB" keeps its digits 153600, and shr 10
        // gives 150 MB.
        File("/proc/self/status").readLines().first { it.startsWith("VmRSS:") }
            .filter(Char::isDigit).toLong() shr 10
    }.getOrDefault(0L)
}
