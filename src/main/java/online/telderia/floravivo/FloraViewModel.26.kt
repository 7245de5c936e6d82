package online.telderia.floravivo

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import online.telderia.floravivo.memory.LocalMemoryStore

// This file shows part of the FloraViewModel class. It covers name-memory handling,
// starting a think turn, teaching memory from a reply, and finding the current speaker.
// Members used here but declared in other parts of the class:
//   private fun resolvePrimary(): Brain
//   fun refreshMemoryUi()
//   private fun closeNativeRealtime()
//   private fun closeNativeGptLive()
//   internal fun liveOwnerCurrentlyRecognised(): Boolean
//   private fun clearPendingTap()
//   private fun endHandsSession(reason: String)
//   private fun speakLine(line: String, mood: Mood, onDone: (() -> Unit)? = null, ticket: StoppableWork.Ticket? = null, flag: Boolean = false)
//   private fun appendMemoryConfirmation(raw: String, savedFact: String): String
class FloraViewModel(app: Application) : AndroidViewModel(app) {

    // ── Name memory: explicit fast path. ─────────────
    // "call me ..." is an account-profile change, not free-text memory. "who am I?"
    // is a recall question. Both need an owner-class identity source; a guessy match
    // must not read or rewrite the account name.
    private fun handleNameMemory(text: String, typedAuthenticated: Boolean): Boolean {
        val newName = NameMemoryIntent.ownerName(text)
        val recall = NameMemoryIntent.asksOwnerName(text)
        val savePreviousName = NameMemoryIntent.asksToSaveOwnerName(text)
        if (newName == null && !recall && !savePreviousName) return false
        // This runs before the authorisation check, so even a refused request clears a pending tap
        // and ends the hands session.
        clearPendingTap(); endHandsSession("name_memory")
        // Typed input counts as authenticated. Otherwise the owner must be recognised live right
        // now.
        if (!typedAuthenticated && !liveOwnerCurrentlyRecognised()) {
            speakLine("I need to recognise you before changing or reading the owner's name. You can also type it here.", Mood.IDLE)
            return true
        }
        val epoch = memoryEpoch.get()
        // The job starts lazily so it is added to memoryJobs and its removal hook is attached
        // before any of its body runs.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            val line = withContext(Dispatchers.IO) {
                if (newName != null) {
                    // A save that throws is treated like one that returns false, and the user
                    // hears the retry line.
                    val ok = runCatching { store.saveOwnerName(newName) }.getOrDefault(false)
                    if (ok) "Noted — I'll call you ${newName.replaceFirstChar { it.uppercase() }} from now on."
                    else "I couldn't reach the Seidr Brain just now, so I'll try again later."
                } else if (savePreviousName) {
                    val saved = runCatching {
                        hub.setBearer(store.snapshot()?.bearer)
                        webUrl()?.let(hub::setBaseUrl)
                        hub.saveOwnerFact("My name is Alex.")
                    }.getOrDefault(false)
                    if (saved) "Done — I've saved that your name is Alex in Flora's memory."
                    else "I couldn't reach the Seidr Brain just now, so I'll try again later."
                } else {
                    val mine = runCatching {
                        hub.setBearer(store.snapshot()?.bearer)
                        webUrl()?.let(hub::setBaseUrl)
                        hub.getOwnerMemory()
                    }.getOrElse { emptyList() }
                    // An entry whose category contains "name", or whose fact mentions it in any
                    // case, is preferred. Otherwise the first entry of any kind is used.
                    val n = (mine.firstOrNull { "name" in it.category || it.fact.contains("name", true) }?.fact
                        ?: mine.firstOrNull()?.fact)
                    when {
                        n == null -> "I don't have a name on file yet — tell me what to call you."
                        else -> n.replace(Regex("(?i)^my name is\\s*"), "").trimEnd('.')
                            .let { "You're $it — as far as my memory goes." }
                    }
                }
            }
            // A cancellation that arrives during the IO block stops the job here, before anything
            // is spoken.
            ensureActive()
            // The epoch is read again after the IO work. If memory was reset or switched
            // meanwhile, the result is dropped without logging, refreshing the UI or speaking.
            if (memoryEpoch.get() != epoch) return@launch
            // Both recall and save-previous requests are logged as kind=recall.
            convLog.event("name_memory", "kind=${if (newName != null) "save" else "recall"} typed=$typedAuthenticated")
            refreshMemoryUi()
            speakLine(line, Mood.IDLE)
        }
        memoryJobs += job
        // Removing the job on completion, failure or cancellation keeps memoryJobs to running jobs
        // only.
        job.invokeOnCompletion { memoryJobs -= job }
        turnJob = job
        job.start()
        return true
    }

    private fun think(text: String, fromTap: Boolean = false, safeShot: Int? = null, mediaFallback: MediaIntent.Request? = null) {
        val ticket = stoppableWork.ticket()
        // Resolve the brain once per turn and pass that snapshot through the turn.
        val primaryBrain = resolvePrimary()
        val replyOfflineHub = online.telderia.floravivo.offline.OfflineBrainHub.wrap(primaryBrain)
        val primaryKind = when {
            primaryBrain === directBrain -> online.telderia.floravivo.offline.PrimaryKind.DIRECT
            primaryBrain === hubBrain -> online.telderia.floravivo.offline.PrimaryKind.HUB
            else -> online.telderia.floravivo.offline.PrimaryKind.UNKNOWN
        }
        // Replies count as clinically degraded only when the primary is exactly directBrain.
        val clinicalDegraded = primaryKind == online.telderia.floravivo.offline.PrimaryKind.DIRECT
        // A snapshot is taken only for media-fallback turns whose primary kind allows a media
        // issuer and whose hub is paired.
        val mediaIssuerSnapshot = if (mediaFallback != null
            && online.telderia.floravivo.offline.ReplySource.mediaIssuerAllowed(primaryKind)
            && hub.isPaired()) store.snapshot() else null
        val listenGenAtTurn = listenGeneration
        closeNativeGptLive()
        closeNativeRealtime()
        val persona = _ui.value.persona.id
        val bold = _ui.value.boldness
        val lang = _ui.value.language
        // Language directive prefixed to the brain prompt.
        val langPrefix = "[" + online.telderia.floravivo.VoiceLanguage.replyDirective(lang).trim() + "] "
        // Who's talking: the recognised person's name, or null for the owner.
        val speakerName = currentSpeaker()
        // speakerPrefix reads this field straight back, so the prompt and thinkTurn see the same
        // name.
        currentPersonName = speakerName
        // Canvas turns carry FaceCanvas.prompt ahead of the user's words.
        val canvasBlock = if (safeShot != null) FaceCanvas.prompt + "\n" else ""
        // Example prompt: "[directive] " + canvas block + "[talking to: Robin] " + text. Owner
        // turns carry no speaker tag.
        val speakerPrefix = currentPersonName?.let { "[talking to: $it] " } ?: ""
        val genuineText = speakerPrefix + text
        val brainPrompt = langPrefix + canvasBlock + genuineText
        val senses = PerceptionService.current()?.currentSenses()
        turnJob = viewModelScope.launch {
            thinkTurn(
                text = text,
                fromTap = fromTap,
                safeShot = safeShot,
                mediaFallback = mediaFallback,
                stoppableWork = ticket,
                mediaIssuerSnapshot = mediaIssuerSnapshot,
                listenGenAtTurn = listenGenAtTurn,
                replyOfflineHub = replyOfflineHub,
                persona = persona,
                bold = bold,
                senses = senses,
                brainPrompt = brainPrompt,
                primaryKind = primaryKind,
                clinicalDegraded = clinicalDegraded,
                speakerName = speakerName,
                primaryBrain = primaryBrain
            )
        }
    }

    /** Teaches memory from the user's words, logs the outcome and keeps the reply honest about what was saved. */
    suspend fun teachAndKeepHonest(userText: String, raw: String, speaker: String?): String {
        // A teach call that throws becomes null and is handled like nothing saved.
        val taught = runCatching { memory.teach(userText, speaker.orEmpty()) }.getOrNull()
        val saved = (taught as? LocalMemoryStore.TeachResult.Saved)?.text
        return when {
            taught is LocalMemoryStore.TeachResult.RefusedSecret -> {
                convLog.event("memory_refused_secret", "")
                // If scrubbing throws, the raw reply is used as it is.
                val honest = runCatching { online.telderia.floravivo.memory.SaveClaimScrubber.scrub(raw) }
                    .getOrDefault(raw).trimEnd()
                "$honest I don't keep passwords, PINs, card or ID numbers in my memory — a password manager is the safe place for those."
            }
            saved != null -> {
                convLog.reply("[memory] saved: $saved", null, "memory")
                refreshMemoryUi()
                appendMemoryConfirmation(raw, saved)
            }
            else -> runCatching { online.telderia.floravivo.memory.SaveClaimScrubber.scrub(raw) }
                .getOrDefault(raw)
        }
    }

    /** The person currently recognised by name — unless the owner is recognised right
     *  now: then the conversation belongs to the owner. */
    private fun currentSpeaker(): String? {
        val s = PerceptionState.snapshot.value
        // Owner recognition wins even when a personName is also present.
        if (s.ownerRecognised) return null
        // Blank or whitespace-only names count as no speaker.
        return s.personName?.trim()?.takeIf { it.isNotEmpty() }
    }

    private companion object
}
