package online.telderia.floravivo

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager
import android.os.Handler
import android.os.SystemClock
import androidx.camera.view.PreviewView
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import online.telderia.floravivo.byok.NativeGptLiveSession
import online.telderia.floravivo.guard.GuardMediaSession

class FloraViewModel(app: Application) : AndroidViewModel(app) {

    private val store: PairingStore
    private val wake: WakeListener
    internal val voice: Voice
    internal val convLog: ConvLog
    internal val stoppableWork: StoppableWork

    private val main: Handler
    internal val _ui: MutableStateFlow<FloraUiState>
    internal val autoMemoryEpoch: AtomicLong
    private val autoMemoryJobs: ConcurrentHashMap.KeySetView<Job, Boolean>
    @Volatile private var onScreen = false
    @Volatile private var setupOpen = false
    @Volatile private var nativeAudioClosing = false
    @Volatile private var guardCaptureLease = false
    @Volatile private var mediaHandoffActive = false
    @Volatile private var conversationActive = false
    @Volatile private var pendingMood: Mood? = null
    @Volatile private var boundReactionService: PerceptionService? = null
    private var enrolPreviewAttached = false
    internal var listenGeneration = 0L
    private val wakePrefs: SharedPreferences by lazy { store.wakePrefs }
    /** While set, wake listening is stopped instead of re-armed. */
    private var wakeUnavailable = false
    private val listenControl: ListenControl
    private val ownerWakeGate: OwnerWakeGate
    private val serviceReactions: PerceptionService.Reactions
    private var ownerNameResumeAfter = 0L
    private fun repeatLastReply(text: String): Boolean {
        if (!ConversationContext.wantsRepeat(text)) return false
        // This returns true even when media can't be prepared. The text was a repeat request, so
        // no other handler should take it.
        if (!prepareOrdinaryMedia("repeating a reply")) return true
        clearPendingTap()
        endHandsSession("conversation_repeat")
        val remembered = ConversationContext.lastReply(conversationLines())
        // A local-only reply is not shown or repeated while the device is locked.
        val blockedByLock = remembered?.localOnly == true && !deviceUnlocked()
        if (blockedByLock) hidePhoneDataText()
        val reply = when {
            blockedByLock -> "Please unlock your phone first."
            remembered != null -> remembered.text ?: "I haven't given an answer in this session yet."
            else -> "I haven't given an answer in this session yet."
        }
        convLog.event(
            "conversation_repeat",
            "found=${remembered != null} localOnly=${remembered?.localOnly == true} locked=$blockedByLock",
        )
        pushFlora(reply, localOnly = remembered?.localOnly == true && !blockedByLock)
        update {
            it.copy(
                mood = Mood.IDLE,
                status = "Speaking...",
                reply = reply,
            )
        }
        voice.speak(
            reply,
            localOnly = remembered?.localOnly == true,
        )
        return true
    }

    private fun runPendingMediaLaunch(completed: StoppableWork.DeferredAction) {
        stoppableWork.runDeferred(completed, listenGeneration)
    }
    private fun enterMediaHandoff() {
        mediaHandoffActive = true
        wake.pause()
    }
    fun resumeAfterMediaHandoff() {
        if (!mediaHandoffActive) return
        val audio = getApplication<android.app.Application>().getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // While music is still playing, the handoff stays active and wake stays paused. A later
        // call has to retry once playback ends.
        if (audio?.isMusicActive == true) return
        mediaHandoffActive = false
        resumeWakeIfAllowed()
    }

    /**
     * Whether the owner-attention path may arm wake listening: background listening
     * is on, the delay after an explicit stop has passed, and the owner wake gate
     * allows it for the current on-screen state.
     */
    private val attentiveWakeAllowed: Boolean
        get() {
            if (!_ui.value.powerMode.backgroundListening) return false
            val now = SystemClock.elapsedRealtime()
            // This starts at 0, so there is no hold-off until the first explicit stop sets it.
            if (now < ownerNameResumeAfter) return false
            return ownerWakeGate.allowed(now, onScreen && !setupOpen)
        }

    private val wakeCanOwnMic: Boolean
        get() {
            val now = _ui.value
            return !guardCaptureLease &&
                !nativeAudioActive &&
                listenControl.wakeAllowed &&
                !now.busy &&
                !now.speaking &&
                !now.micOpen &&
                !now.keyboardVisible &&
                !mediaHandoffActive
        }

    private fun resumeWakeIfAllowed() {
        // This runs later on the main handler. Every check below reads state as it is when the
        // post runs, not when this method was called.
        main.post {
            // A guard capture lease or active native audio overrides everything else. Wake is only
            // paused here, not stopped, so it can resume once the mic is released.
            if (guardCaptureLease || nativeAudioActive) {
                wake.pause()
                return@post
            }
            // Wake is armed by either the wake switch, which also needs listenControl to allow
            // wake, or by owner attention alone.
            val armed = (wakePrefs.getBoolean("wake_on", false) && listenControl.wakeAllowed) ||
                attentiveWakeAllowed
            val wakeAllowed = _ui.value.powerMode.backgroundListening && armed && !wakeUnavailable && micReady()
            if (!wakeAllowed) {
                wake.stop()
            } else if (!wakeCanOwnMic && !attentiveWakeAllowed) {
                wake.pause()
            } else if (!_ui.value.busy && !_ui.value.speaking && !_ui.value.micOpen && !_ui.value.keyboardVisible && !mediaHandoffActive) {
                // Start only if the engine has not been enabled yet. Otherwise resume the existing
                // session.
                if (wake.isAvailable && !wake.isEnabled) {
                    wake.start()
                    convLog.event(
                        "wake_arm",
                        "scope=${if (wakePrefs.getBoolean("wake_on", false)) "switch" else "owner_attention"} engine=${wake.engine}",
                    )
                } else {
                    wake.resume()
                }
            } else {
                wake.pause()
            }
            val active = wake.isListening()
            // The state is updated only when a flag actually differs, so repeated calls emit
            // nothing new.
            if (_ui.value.nameListenerActive != active || _ui.value.listeningStopped != listenControl.explicitStopped) {
                update {
                    it.copy(
                        nameListenerActive = active,
                        listeningStopped = listenControl.explicitStopped,
                    )
                }
            }
        }
    }

    private fun changeListeningPace(text: String): Boolean {
        // The query check runs first, so asking about timing never changes the mode.
        if (SpeechTimingIntent.isQuery(text)) {
            clearPendingTap()
            endHandsSession("listen_timing_query")
            convLog.event(
                "listen_timing_query",
                "mode=${voice.vosk.timing.policy.mode.name} targetPauseMs=${voice.vosk.timing.policy.targetPauseMs()}",
            )
            speakLine(voice.vosk.timing.description(), Mood.IDLE)
            return true
        }
        val mode = SpeechTimingIntent.parse(text) ?: return false
        clearPendingTap()
        voice.vosk.timing.select(mode)
        convLog.event(
            "listen_timing",
            "mode=${mode.name} targetPauseMs=${voice.vosk.timing.policy.targetPauseMs()}",
        )
        speakLine(voice.vosk.timing.description(), Mood.IDLE)
        return true
    }

    /**
     * Only an explicit stop clears context, cancels auto-memory work, sets the 750 ms hold-off and
     * tells the user. A non-explicit stop just ends the turn and pauses wake.
     */
    private fun stopListeningByOwner(reason: String, explicit: Boolean) {
        if (explicit) {
            clearAssistantContext()
            stopMapsTrip()
            listenControl.stopExplicit()
            GuardMediaSession.stop()
            // Short hold-off before owner-attention wake may arm again.
            ownerNameResumeAfter = SystemClock.elapsedRealtime() + 750
            // The epoch is bumped before the tracked jobs are cancelled. Cancellation walks a
            // copied list rather than the live concurrent set.
            autoMemoryEpoch.incrementAndGet()
            autoMemoryJobs.toList().forEach { it.cancel() }
            cancelPhoneData()
        }
        clearPendingTap()
        endHandsSession(reason)
        stopSpeakingNow()
        wake.pause()
        convLog.event("mic_close", "reason=$reason")
        if (explicit) {
            // The line asks for a restart if native audio is still closing or the live session has
            // quarantined audio.
            val audioNotQuiet = nativeAudioClosing || NativeGptLiveSession.audioQuarantined
            val line = if (audioNotQuiet) {
                "Audio cleanup was not confirmed. Restart Flora before using audio again."
            } else {
                "Stopped listening. Look at me and say Hey Flora, or tap Talk to resume."
            }
            convLog.reply(line, Mood.IDLE, "local:listen_stop")
            pushFlora(line)
            update {
                it.copy(
                    mood = Mood.IDLE,
                    status = if (audioNotQuiet) line else "Stopped listening",
                    reply = line,
                    nameListenerActive = false,
                    listeningStopped = true,
                )
            }
        }
    }

    internal fun bindServiceReactions() {
        val service = PerceptionService.current()
        // Reactions and toggles are pushed only when the service instance changes. A null service
        // clears the field, so the next instance gets bound again.
        if (service != boundReactionService) {
            boundReactionService = service
            service?.setReactions(serviceReactions)
            service?.setLookToListenEnabled(_ui.value.lookToListen)
            service?.setGesturesEnabled(_ui.value.gestureCues)
        }
    }

    fun setSetupOpen(open: Boolean) {
        setupOpen = open
        if (open) dismissLiveTaskReview(preserveDraft = true)
        // Opening setup silences native audio speech. Reset the owner wake gate, because its
        // on-screen input (onScreen && !setupOpen) has just changed.
        if (open && nativeAudioActive) stopSpeakingNow()
        ownerWakeGate.reset()
        resumeWakeIfAllowed()
    }

    private fun voiceNameState(name: String, s: FloraUiState): FloraUiState = s.copy(voiceName = name)
    private fun elevenLabsFallbackState(s: FloraUiState): FloraUiState =
        s.copy(status = "ElevenLabs unavailable; using phone voice")
    private fun updateLanguage(other: FloraViewModel, lang: LanguageDetect.Lang) = other.update { it.copy(detectedLang = lang) }
    private fun speakingState(other: FloraViewModel, s: FloraUiState): FloraUiState = s.copy(
        speaking = true,
        spokenLine = "",
        answer = other.voice.lastSpokenText,
        caption = Caption.NONE,
        mood = other.pendingMood ?: Mood.SPEAKING,
        micOpen = false,
    )
    private fun captionState(other: FloraViewModel, cap: Caption.Span, s: FloraUiState): FloraUiState = s.copy(
        caption = cap,
        answer = other.voice.lastSpokenText,
    )
    private fun idleState(other: FloraViewModel, s: FloraUiState): FloraUiState = s.copy(
        speaking = false,
        caption = Caption.NONE,
        mood = Mood.IDLE,
        status = other.idleStatus(s),
        busy = false,
    )
    private fun runDeferredMedia(other: FloraViewModel, a: StoppableWork.DeferredAction) = other.runPendingMediaLaunch(a)

    private fun resumeAfterTurnCheck(other: FloraViewModel) {
        if (other.handsSessionActive() && !other._ui.value.busy && !other._ui.value.speaking) {
            // An active hands session takes priority over conversation mode.
            other.startTurn(fromConversation = other._ui.value.conversationMode && other.conversationActive, trigger = "hands"); return
        }
        if (other._ui.value.conversationMode && other.conversationActive && !other._ui.value.busy && !other._ui.value.speaking) {
            other.startTurn(fromConversation = true, trigger = "conversation"); return
        }
        // During a media handoff, wake is left to resumeAfterMediaHandoff.
        if (!other.mediaHandoffActive) other.resumeWakeIfAllowed()
    }
    private fun phoneVoiceFailedState(s: FloraUiState): FloraUiState {
            val message = "Phone voice could not play this reply. The answer is still on screen."
        return s.copy(
                caption = Caption.NONE,
                speaking = false,
                status = message,
                mood = Mood.IDLE,
                busy = false,
            )
    }
    private fun stateWithStatus(status: String, s: FloraUiState): FloraUiState = s.copy(status = status, wakeEnabled = false)
    /**
     * This returns an empty string when no hub base is stored or it is blank.
     */
    fun hubAddress(): String = store.hubBase?.takeIf { it.isNotBlank() }.orEmpty()

    fun attachEnrolPreview(owner: LifecycleOwner, previewView: PreviewView) {
        if (!prepareOrdinaryMedia("camera preview")) return
        if (!_ui.value.powerMode.passiveSenses) return
        // The flag is set only when a service exists to receive the preview.
        PerceptionService.current()?.let { enrolPreviewAttached = true; it.visionRef().setPreview(previewView) }
    }

    /**
     * While the guard capture lease is held, the preview stays attached and the flag is left
     * unchanged.
     */
    fun detachEnrolPreview() { if (guardCaptureLease) return
        PerceptionService.current()?.visionRef()?.setPreview(null); enrolPreviewAttached = false }
}
