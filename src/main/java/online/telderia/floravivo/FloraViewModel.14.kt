package online.telderia.floravivo

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import java.net.DatagramSocket
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import online.telderia.floravivo.byok.BrainConfigStore
import online.telderia.floravivo.byok.CloudProvider
import online.telderia.floravivo.byok.ResponseMode
import online.telderia.floravivo.guard.GuardMediaSession
import online.telderia.floravivo.hands.FloraCompanion
import online.telderia.floravivo.hands.PhoneActions
import online.telderia.floravivo.hands.ServiceAccess
import online.telderia.floravivo.hands.ServiceKind
import online.telderia.floravivo.memory.CompletedLiveExchange
import online.telderia.floravivo.phonedata.PhoneDataController
import online.telderia.floravivo.update.AppUpdates

class FloraViewModel(app: Application) : AndroidViewModel(app) {
    @Volatile private var conversationActive = false
    private var enrolJob: Job? = null
    var listenGeneration = 0L
    @Volatile private var mediaHandoffActive = false
    @Volatile private var networkSocket: DatagramSocket? = null
    @Volatile private var pendingMood: Mood? = null
    @Volatile var turnJob: Job? = null   // the current turn, cancelled on stop

    val brainConfig = BrainConfigStore()   // per-provider keys
    val voice = Voice()
    private val personaStore = PersonaStore()
    val convLog = ConvLog()
    val canvasGen = AtomicInteger()
    val stoppableWork = StoppableWork()
    val ordinaryCameraRequests = OrdinaryCameraRequests()
    private val _ui = MutableStateFlow(FloraUiState())
    private val main = Handler(Looper.getMainLooper())
    private val ownerWakeGate = OwnerWakeGate()
    lateinit var phoneData: PhoneDataController

    private fun cleanNativeRealtimeText(raw: String): String {
        val text = FaceCanvas.parseReply(raw).text
        // The \b stops "[PHONEBOOK]" from matching. A match runs from the tag name to the first
        // "]".
        val withoutData = Regex("\\[(?:PHONE|INBOX|WHATSAPP)\\b[^\\]]*\\]", RegexOption.IGNORE_CASE).replace(text, "")
        var cleaned = PlayTags.strip(ShowTags.strip(LookMarker.strip(withoutData)))
        // a tag still open at the end of a streamed chunk is cut off before it is shown
        val open = cleaned.lastIndexOf('[')
        if (open >= 0 && cleaned.indexOf(']', open) < 0) {
            val tail = cleaned.substring(open + 1).trimStart().removePrefix("/").lowercase()
            val word = tail.takeWhile { it.isLetter() }
            val tagNames = listOf("mood", "show", "play", "look", "canvas", "phone", "inbox",
                "whatsapp", "whisper", "whispers", "whispering")
            if (tail.isEmpty() || (word.isNotEmpty() && tagNames.any { it.startsWith(word) })) {
                cleaned = cleaned.substring(0, open)
            }
        }
        val caption = ExpressiveSpeech.caption(cleaned)
        // Markdown marks are removed only after the caption is built, and all whitespace runs then
        // collapse to single spaces.
        val plain = Regex("[*_`#>]").replace(caption, "")
        return Regex("\\s+").replace(plain, " ").trim()
    }

    private fun consumeNativeRealtimeOutput(
        text: String,
        complete: Boolean,
        liveExchange: CompletedLiveExchange,
        localAnswerRecorded: Boolean
    ) {
        val cleaned = cleanNativeRealtimeText(text)
        update {
            it.copy(
                mood = if (complete) Mood.LISTENING else Mood.HAPPY,
                speaking = !complete,
                status = if (complete) "Live voice \u00b7 listening" else "Live voice \u00b7 speaking",
                lastReply = cleaned,
                caption = cleaned,
                nativeLive = true
            )
        }
        // The exchange is recorded once, on the final chunk, and only when no local answer was
        // saved. If completed() returns null, nothing is logged or remembered.
        if (complete && !localAnswerRecorded) {
            val exchange = liveExchange.completed(cleaned)
            if (exchange != null) {
                pushFlora(cleaned)
                convLog.reply(cleaned, null, "openai-realtime")
                afterTurnMemory(exchange.user, exchange.reply, exchange.speaker, "openai-realtime")
            }
        }
    }

    fun setDictationProvider(provider: DictationProvider): Boolean {
        // Checks run in this order: media preparation, the edition gate (silent), then missing
        // keys (spoken). Any failure leaves the provider unchanged.
        if (!prepareOrdinaryMedia("changing speech recognition")) return false
        if (!Edition.current.chatGptAndCustomOffered && provider == DictationProvider.CHATGPT) return false
        if (provider == DictationProvider.CHATGPT && !brainConfig.hasKey(CloudProvider.CHATGPT)) {
            speakLine("Sign in to ChatGPT under Brain first, then switch on ChatGPT dictation.", Mood.IDLE)
            return false
        }
        if (provider == DictationProvider.OPENROUTER && !brainConfig.hasChatKey()) {
            speakLine("Add your OpenRouter key under Brain first, then choose OpenRouter dictation.", Mood.IDLE)
            return false
        }
        // Current speech is stopped before the new provider is saved.
        stopSpeakingNow()
        personaStore.setDictationProvider(provider)
        update {
            it.copy(
                chatGptDictation = provider == DictationProvider.CHATGPT,
                dictationProvider = provider
            )
        }
        convLog.event("dictation_mode", "provider=${provider.id} audioSaved=false")
        return true
    }

    fun setConversationMode(on: Boolean) {
        personaStore.setConversationMode(on)
        update { it.copy(conversationMode = on) }
        // Turning the mode off ends an active conversation, but turning it on does not start one.
        if (!on) {
            conversationActive = false
        }
    }

    fun setLookToListen(on: Boolean) {
        personaStore.setLookToListen(on)
        update { it.copy(lookToListen = on) }
        PerceptionService.current()?.setLookToListenEnabled(on)
    }

    @Volatile
    var onScreen = false
        set(value) {
            // The camera is invalidated only on a real change, and before the field takes the new
            // value.
            if (field != value) {
                invalidateOrdinaryCamera()
            }
            field = value
            if (!value) {
                phoneData.onBackground()
                dismissLiveTaskReview(true)
                // A native audio session is stopped when leaving the screen; other speech carries
                // on.
                if (nativeAudioActive) {
                    stopSpeakingNow()
                }
                GuardMediaSession.mainPaused()
            }
            if (!value) {
                ownerWakeGate.reset()
            }
            // This runs on every assignment, including repeats of the same value.
            resumeWakeIfAllowed()
            FloraCompanion.refresh()
        }

    fun setFloatingCompanion(on: Boolean) {
        personaStore.setFloatingCompanion(on)
        update { it.copy(floatingCompanion = on) }
    }

    private fun offerDisclosure(kind: ServiceKind): Boolean {
        if (!ServiceAccess.disclosureRequired()) return false
        ServiceAccess.request(getApplication<Application>(), kind)
        // When off screen, Flora's own package is opened so the disclosure can be seen. The method
        // returns true whenever a disclosure was requested.
        if (!onScreen) {
            returnToFlora()
        }
        return true
    }

    private fun returnToFlora(): Boolean {
        val application = getApplication<Application>()
        val opened = PhoneActions.openApp(application, application.packageName)
        convLog.event("companion", "full_screen ok=$opened")
        return opened
    }

    fun setMicBlocked(blocked: Boolean) {
        // The warning is spoken only when the state changes, so repeated reports stay silent.
        if (_ui.value.micBlocked != blocked) {
            update { it.copy(micBlocked = blocked) }
            if (blocked) {
                speakLine("I can't hear you: my microphone is off. Tap the note at the top to allow it.", Mood.IDLE)
            }
        }
    }

    fun setPicturesWhenAsked(on: Boolean) {
        if (_ui.value.picturesWhenAsked != on) {
            invalidateOrdinaryCamera()
        }
        personaStore.setPicturesWhenAsked(on)
        update { it.copy(picturesWhenAsked = on) }
    }

    fun setPlatformRecognizer(on: Boolean) {
        personaStore.setPlatformRecognizer(on)
        update { it.copy(platformRecognizer = on) }
        convLog.event("platform_recognizer", "allowed=$on")
    }

    fun setGestureCues(on: Boolean) {
        personaStore.setGestureCues(on)
        update { it.copy(gestureCues = on) }
        PerceptionService.current()?.setGesturesEnabled(on)
    }

    private fun reactToGesture(g: Gesture) {
        val state = _ui.value
        performGesturePlan(
            g,
            GestureReaction.decide(g, state.gestureCues, state.ownerRecognised, state.busy, state.speaking),
            "gesture"
        )
    }

    private fun performGesturePlan(g: Gesture, plan: GestureReaction.Plan, logTag: String) {
        // During a media handoff, gestures change neither the mood nor the log.
        if (plan.any && !mediaHandoffActive) {
            convLog.event("gesture_visual", "kind=${g.name.lowercase()} source=$logTag")
            update { it.copy(mood = Mood.HAPPY) }
        }
    }

    fun stopConversation() {
        clearAssistantContext()
        cancelPhoneData()
        stopSpeakingNow()
        convLog.event("mic_close", "reason=stop_conversation")
    }

    fun stopByTap() {
        stopListeningByOwner("tap_stop", true)
    }

    fun stopSpeakingNow() {
        clearPendingTap()
        cancelScreenRead()
        invalidateDisplayFetches()
        // This is read before stop(), so it reflects the state from before stopping.
        val hadCompletedSpeech = stoppableWork.completedSpeech() != null
        stoppableWork.stop()
        ordinaryCameraRequests.invalidate()
        enrolJob?.cancel()
        enrolJob = null
        if (hadCompletedSpeech) {
            // The media handoff flag is cleared only when completed speech existed; otherwise it
            // keeps its value.
            mediaHandoffActive = false
        }
        closeNativeGptLive()
        closeNativeRealtime()
        update { it.copy(cameraPending = false, enrolling = false, enrolHint = "") }
        AppUpdates.cancel()
        networkSocket?.close()
        networkSocket = null
        // Bumping both generations marks any work that captured the old values as out of date.
        canvasGen.incrementAndGet()
        update { it.copy(faceCanvas = FaceCanvas.stopped(it.faceCanvas)) }
        listenGeneration += 1L
        conversationActive = false
        // A null token drops every pending callback and message on the main handler, not just
        // those from this class.
        main.removeCallbacksAndMessages(null)
        turnJob?.cancel()
        turnJob = null
        voice.cancelListening()
        voice.stopSpeaking()
        pendingMood = null
        update {
            it.copy(
                mood = Mood.IDLE,
                speaking = false,
                status = idleStatus(it),
                transcript = "",
                partialTranscript = "",
                busy = false,
                caption = "",
                captionSpan = Caption.NONE,
                nativeLive = false,
                streamingText = ""
            )
        }
        // Wake listening is offered again only after every turn, socket and UI field above has
        // been reset.
        resumeWakeIfAllowed()
    }

    fun setFastMode(on: Boolean) {
        // Turning fast mode off always selects BALANCED, not whatever mode was set before.
        setResponseMode(if (on) ResponseMode.QUICK else ResponseMode.BALANCED)
    }
}
