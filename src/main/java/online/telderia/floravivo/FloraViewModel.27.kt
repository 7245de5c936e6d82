package online.telderia.floravivo

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import online.telderia.floravivo.byok.BrainConfigStore
import online.telderia.floravivo.byok.DirectBrain
import online.telderia.floravivo.memory.LocalMemoryStore
import online.telderia.floravivo.memory.MemoryDedupe
import online.telderia.floravivo.memory.MemoryEpisodePolicy
import online.telderia.floravivo.memory.MemoryExtractor
import online.telderia.floravivo.memory.MemorySettings
import online.telderia.floravivo.memory.SavedMemoryReply

class FloraViewModel(app: Application) : AndroidViewModel(app) {
    private val store = PairingStore(app)
    private val brainConfig = BrainConfigStore(app)
    private val directBrain = DirectBrain(brainConfig)
    private val memory = LocalMemoryStore(app)
    private val memorySettings = MemorySettings(app)
    private val _ui = MutableStateFlow(FloraUiState())
    private val main = Handler(Looper.getMainLooper())
    private val memoryEpoch = AtomicLong(0L)
    private val autoMemoryEpoch = AtomicLong(0L)
    private val autoMemoryJobs: ConcurrentHashMap.KeySetView<Job, Boolean> = ConcurrentHashMap.newKeySet()
    private val memoryJobs: ConcurrentHashMap.KeySetView<Job, Boolean> = ConcurrentHashMap.newKeySet()

    /**
     * Logs the finished turn as an episode and, when allowed, asks the direct brain to extract
     * memories from it. Runs lazily on IO; the epochs captured up front let a reset or a newer
     * auto-learn pass make this one stand down.
     */
    private fun afterTurnMemory(
        userText: String,
        reply: String,
        speaker: String?,
        source: String,
        allowExtraction: Boolean,
    ) {
        // Turns from the "local" source are neither logged nor learned from.
        if (source == "local") return
        // Captured on the calling thread before launch, so a reset between this call and the job
        // running is still caught.
        val epoch = memoryEpoch.get()
        val autoEpoch = autoMemoryEpoch.get()
        val learningGeneration = memory.learningGeneration()
        // The few turns before this one, as context for extraction.
        val context = _ui.value.history.dropLast(2).takeLast(6).map {
            MemoryExtractor.ContextLine(it.role == Turn.Role.FLORA, it.text, it.localOnly)
        }
        val job = viewModelScope.launch(Dispatchers.IO, CoroutineStart.LAZY) {
            ensureActive()
            if (memoryEpoch.get() != epoch) return@launch
            // A failed episode log is swallowed so extraction can still go ahead.
            runCatching { memory.logEpisode(userText, reply, speaker ?: "", source) }

            ensureActive()
            if (memoryEpoch.get() != epoch) return@launch
            if (!speaker.isNullOrBlank()) {
                runCatching { memory.seenPerson(speaker) }
            }

            if (!allowExtraction || !MemoryEpisodePolicy.canLearn(source) || source == "local:pet_name" ||
                !memorySettings.autoLearn || !brainConfig.directReady() || JunkTranscript.isJunk(userText)
            ) return@launch

            if (!MemoryExtractor.autoLearnEligible(userText)) {
                // Ineligible text is reported as skipped rather than silently dropped.
                withContext(Dispatchers.Main) { onAutoLearnSkipped() }
                return@launch
            }

            val related = runCatching { memory.relatedForExtraction(userText, speaker).take(12) }
                .getOrDefault(emptyList())
            // A failed call leaves raw null, which is passed to parse as is.
            val raw = runCatching {
                directBrain.completeRaw(
                    MemoryExtractor.SYSTEM_PROMPT,
                    MemoryExtractor.userPrompt(userText, reply, speaker, related, context),
                    300,
                    "learn",
                )
            }.getOrNull()
            val ops = MemoryExtractor.parse(raw, related.map { it.id }.toSet())
            val (toApply, skipped) = MemoryDedupe.filter(ops, related)

            ensureActive()
            // Rechecked just before writing: a reset, or a newer auto-learn pass, makes this pass
            // drop its ops.
            if (memoryEpoch.get() != epoch || autoMemoryEpoch.get() != autoEpoch) return@launch

            val savedFacts = ArrayList<String>()
            val applied = if (toApply.isEmpty()) {
                emptyList()
            } else {
                try {
                    // Null means the store moved on since this pass began.
                    memory.applyOpsIfCurrent(toApply, learningGeneration, related, savedFacts) ?: return@launch
                } catch (e: LocalMemoryStore.MemoryBatchFailed) {
                    withContext(Dispatchers.Main) { onAutoLearnFailed() }
                    return@launch
                }
            }

            withContext(Dispatchers.Main) {
                // Checked again on Main because either epoch can change while switching threads.
                if (memoryEpoch.get() != epoch || autoMemoryEpoch.get() != autoEpoch) return@withContext
                onAutoLearned(raw, applied, skipped, savedFacts)
            }
        }
        // The job is created lazy so it is in both sets, with its removal hook attached, before it
        // can run.
        memoryJobs.add(job)
        autoMemoryJobs.add(job)
        job.invokeOnCompletion {
            memoryJobs.remove(job)
            autoMemoryJobs.remove(job)
        }
        // Starting only after registration means anything walking these sets sees the job for its
        // whole run.
        job.start()
    }

    private fun appendMemoryConfirmation(raw: String, savedFact: String): String =
        SavedMemoryReply.compose(raw, "Got it \u2014 I'll remember that.", savedFact)
}
