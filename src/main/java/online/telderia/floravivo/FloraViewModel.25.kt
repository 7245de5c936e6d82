package online.telderia.floravivo

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import online.telderia.floravivo.hands.ServiceAccess
import online.telderia.floravivo.hands.ServiceKind
import online.telderia.floravivo.inbox.FloraInbox
import online.telderia.floravivo.inbox.InboxQuery
import online.telderia.floravivo.memory.Fact
import online.telderia.floravivo.phonedata.DeviceUnlockGate
import online.telderia.floravivo.phonedata.PhoneDataAccess
import online.telderia.floravivo.phonedata.PhoneDataController
import kotlin.collections.ArrayDeque

class FloraViewModel(application: Application) : AndroidViewModel(application) {
    private var lastFloraReplyAt = 0L
    @Volatile private var onScreen = false
    @Volatile var turnJob: Job? = null
    val voice: Voice
    val convLog: ConvLog
    val _ui: MutableStateFlow<FloraUiState>
    val memoryEpoch = AtomicLong()
    private val memoryJobs: ConcurrentHashMap.KeySetView<Job, Boolean> = ConcurrentHashMap.newKeySet()
    private lateinit var unlockGate: DeviceUnlockGate
    lateinit var phoneData: PhoneDataController
    /** Lines spoken from calendar or contacts data, so they can be hidden once the phone locks. */
    private val phoneDataTexts = ArrayDeque<String>()

    fun openWorldThumbFull() {
        val worldThumb = _ui.value.worldThumb ?: return
        invalidateDisplayFetches()
        update { it.copy(display = DisplayState.ImageReady(worldThumb, "Here's what I'm looking at")) }
    }

    private fun deviceUnlocked(): Boolean {
        // A failing gate counts as locked.
        return try {
            unlockGate.isUnlocked()
        } catch (e: Exception) {
            false
        }
    }

    private fun rememberPhoneText(text: String) {
        synchronized(phoneDataTexts) {
            phoneDataTexts.addLast(text)
            // Keep only the newest 20 lines.
            while (phoneDataTexts.size > 20) {
                phoneDataTexts.removeFirst()
            }
        }
    }

    /** Replaces remembered phone-data lines in the UI; returns true if one of them is currently shown. */
    private fun hidePhoneDataText(): Boolean {
        val hidden = synchronized(phoneDataTexts) {
            // Snapshot and clear under the lock, then update the UI outside it. Hidden lines are
            // forgotten, so a second lock hides nothing more.
            phoneDataTexts.toSet().also { phoneDataTexts.clear() }
        }
        if (hidden.isEmpty()) return false
        // Read before the update blanks those fields, so the caller learns whether speech must
        // stop.
        val showing = hidden.contains(_ui.value.floraLine) || hidden.contains(_ui.value.floraSpokenLine)
        update { st ->
            val history = st.history.map { turn ->
                if (turn.role == Turn.Role.FLORA && hidden.contains(turn.text)) {
                    turn.copy(text = "Hidden because your phone locked.")
                } else {
                    turn
                }
            }
            st.copy(
                floraLine = if (hidden.contains(st.floraLine)) "" else st.floraLine,
                floraSpokenLine = if (!hidden.contains(st.floraSpokenLine)) st.floraSpokenLine else "",
                history = history,
            )
        }
        return showing
    }

    private fun onDeviceLocked() {
        phoneData.onLocked()
        PhoneDataAccess.dismiss()
        // Speech is cut only when a hidden line is currently on screen.
        if (hidePhoneDataText()) {
            stopSpeakingNow()
        }
    }

    private fun cancelPhoneData() {
        phoneData.cancel()
        PhoneDataAccess.dismiss()
    }

    private fun handlePhoneData(text: String) {
        if (!prepareOrdinaryMedia("reading your calendar or contacts")) return
        clearPendingTap()
        endHandsSession("phone_data")
        turnJob = viewModelScope.launch {
            val reply = try {
                phoneData.handle(text)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                PhoneDataController.Reply.Say("I could not do that just now.")
            }
            deliverPhoneData(reply)
        }
    }

    fun deliverPhoneData(reply: PhoneDataController.Reply) {
        when (reply) {
            is PhoneDataController.Reply.Say -> {
                speakLine(reply.text, Mood.IDLE, localOnly = true)
                // The unlock prompt holds no phone data, so it is not remembered, and any earlier
                // remembered lines are hidden.
                if (reply.text == "Please unlock your phone first.") {
                    hidePhoneDataText()
                    return
                }
                rememberPhoneText(reply.text)
            }
            PhoneDataController.Reply.Dropped -> Unit
            is PhoneDataController.Reply.NeedAccess -> {
                // A reply for a kind the controller is no longer waiting on is dropped without
                // requesting access or speaking.
                if (phoneData.isWaiting(reply.kind)) {
                    val requested = PhoneDataAccess.request(reply.kind)
                    // Flora is brought back only when an access request was actually made.
                    if (requested && !onScreen) {
                        returnToFlora()
                    }
                    speakLine(
                        if (requested) reply.text else "That is not part of this version of Flora.",
                        Mood.IDLE,
                        localOnly = true,
                    )
                }
            }
        }
    }

    fun handleInbox(text: String) {
        val request = InboxQuery.parse(text) ?: return
        if (!prepareOrdinaryMedia("reading messages")) return
        clearPendingTap()
        endHandsSession("inbox_read")
        val inbox = FloraInbox.instance
        val disclosureLine = "Before I can do that, please read how it works on my screen, then tap Allow or Not now."
        val line = if (request == InboxQuery.Request.SetUp) {
            val outcome = ServiceAccess.request(getApplication<Application>(), ServiceKind.INBOX)
            convLog.event("inbox_setup", "outcome=$outcome connected=${inbox != null}")
            when (outcome) {
                ServiceAccess.Outcome.DISCLOSURE_SHOWN -> {
                    if (!onScreen) returnToFlora()
                    disclosureLine
                }
                ServiceAccess.Outcome.OPENED ->
                    "Enable Flora message previews in this list. I can then read active message notifications while staying here."
                ServiceAccess.Outcome.FAILED ->
                    "I couldn't open notification access. Open Android Settings and enable notification access for Flora message previews."
            }
        } else if (inbox == null && !FloraInbox.enabled(getApplication<Application>()) && offerDisclosure(ServiceKind.INBOX)) {
            disclosureLine
        } else if (inbox == null) {
            "To read messages without leaving this page, say set up message access, then enable Flora message previews. I can read active notification previews, including Telegram and WhatsApp; I can't read their full chat history in the background."
        } else if (request == InboxQuery.Request.ReadAll) {
            val results = InboxQuery.supportedApps().map { inbox.read(it) }
            convLog.event("inbox_read", "app=all count=${results.sumOf { it.count }} local=true navigation=false")
            val withMessages = results.filter { it.count > 0 }
            // One locked or unavailable app replaces the whole summary with its own line.
            val blocked = results.firstOrNull { it.outcome == "locked" || it.outcome == "unavailable" }
            when {
                blocked != null -> blocked.line
                withMessages.isEmpty() ->
                    "There are no active message previews in the supported apps. That doesn't mean your accounts have no messages. Ask me to search WhatsApp for specific words to check its history."
                else -> withMessages.joinToString(" ") { it.line } +
                    " For older WhatsApp messages, ask me to search WhatsApp for specific words."
            }
        } else {
            val app = when (request) {
                is InboxQuery.Request.Read -> request.app
                is InboxQuery.Request.LatestSender -> request.app
                else -> return
            }
            val result = inbox.read(app, request is InboxQuery.Request.LatestSender)
            convLog.event(
                "inbox_read",
                "app=${app.label} count=${result.count} outcome=${result.outcome} local=true navigation=false",
            )
            result.line
        }
        pushFlora(line, localOnly = true)
        update { it.copy(mood = Mood.IDLE, status = "Speaking...", floraLine = line) }
        voice.speak(line, interrupt = true)
    }

    private fun handlePetName(text: String, typed: Boolean): Boolean {
        // The newest history entry is skipped, so only Flora lines before it count.
        val lastFlora = _ui.value.history.dropLast(1).lastOrNull { it.role == Turn.Role.FLORA }
        val teach = PetNameIntent.parse(
            text,
            lastFlora?.takeUnless { it.localOnly }?.text,
            SystemClock.elapsedRealtime() - lastFloraReplyAt,
        ) ?: return false
        clearPendingTap()
        endHandsSession("pet_name")
        // Captured before saving, so the check after saving can tell whether memory was reset in
        // the meantime.
        val epoch = memoryEpoch.get()
        val speaker = currentSpeaker()
        // Started lazily so the job is in memoryJobs, with its removal hook attached, before it
        // can run. An eager start could finish first, making the removal run before the add and
        // leaving a finished job in the set.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            val saved: Fact? = try {
                withContext(Dispatchers.IO) { savePetName(teach, speaker) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // Stops here if the turn was cancelled while the save was finishing, so nothing is
            // spoken or logged for it.
            ensureActive()
            // Memory was reset while saving; drop this result.
            if (memoryEpoch.get() != epoch) return@launch
            convLog.event("pet_name_memory", "saved=${saved != null} typed=$typed species=${teach.species}")
            val line = if (saved != null) {
                "I've saved your ${teach.species}'s name as ${teach.name}."
            } else {
                "I couldn't save that name. Please try again."
            }
            if (saved != null) {
                refreshMemoryUi()
            }
            speakLine(line, Mood.IDLE)
            if (saved != null) {
                afterTurnMemory(text, line, speaker, "local:pet_name")
            }
        }
        // Removed on completion whether the job succeeds, fails or is cancelled.
        memoryJobs.add(job)
        job.invokeOnCompletion { memoryJobs.remove(job) }
        turnJob = job
        job.start()
        return true
    }
}
