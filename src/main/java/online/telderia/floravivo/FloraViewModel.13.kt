package online.telderia.floravivo

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import online.telderia.floravivo.byok.BrainConfigStore
import online.telderia.floravivo.byok.CloudProvider
import online.telderia.floravivo.byok.NativeRealtimeSession
import online.telderia.floravivo.memory.CompletedLiveExchange

class FloraViewModel(application: Application) : AndroidViewModel(application) {

    internal val brainConfig = BrainConfigStore(application)
    internal val voice = Voice(application)
    internal val convLog = ConvLog(application)

    private val wake = WakeListener(application)
    private val listenControl = ListenControl()
    // Screen-off capture guard holds the microphone while set.
    @Volatile private var guardCaptureLease = false

    internal val _ui = MutableStateFlow(FloraUiState())

    @Volatile private var conversationActive = false
    // Live voice and task review only act while the screen is visible.
    @Volatile var onScreen = false
        private set
    @Volatile private var setupOpen = false

    // Set while routing a live transcript when it was handed to the ordinary dispatcher.
    private var liveOrdinaryDispatch = false

    // While memory is being cleared no new live voice or reviewed task may start.
    @Volatile internal var memoryClearing = false

    @Volatile private var nativeRealtime: NativeRealtimeSession? = null
    // True while a live voice transcript is being routed through onTranscript.
    private var routingLiveTranscript = false

    fun dismissLiveTaskReview(preserveDraft: Boolean = false) {
        update {
            it.copy(
                liveTaskReviewOpen = false,
                liveTaskDraft = if (preserveDraft) it.liveTaskDraft else "",
            )
        }
    }

    fun editLiveTaskDraft(id: Long, text: String) {
        // Edits for another review id, or longer than 2000 characters, are silently dropped.
        if (onScreen && _ui.value.liveTaskReviewOpen && _ui.value.liveTaskReviewId == id && text.length <= 2000) {
            update { it.copy(liveTaskDraft = text) }
        }
    }

    fun submitReviewedLiveTask(id: Long, text: String) {
        if (onScreen && !setupOpen && !guardCaptureLease && !memoryClearing && _ui.value.liveTaskReviewOpen &&
            _ui.value.liveTaskReviewId == id
        ) {
            // Only the exact text shown in the review may run.
            if (_ui.value.liveTaskDraft != text) {
                update { it.copy(caption = "The task changed. Review the current text before running it.") }
                return
            }
            // Blank or over-2000-character text leaves the review open and shows this caption.
            if (text.isNotBlank() && text.length <= 2000) {
                // Closing the review without preserveDraft also empties the draft before the task
                // runs.
                dismissLiveTaskReview()
                submitTypedTurn(text)
                return
            }
            update { it.copy(caption = "Enter a task of 1 to 2,000 characters.") }
        }
    }

    private fun startNativeRealtime() {
        if (memoryClearing || !onScreen || setupOpen || guardCaptureLease || !_ui.value.powerMode.allowsMic("tap")) {
            return
        }
        // A second tap while native audio is active acts as stop rather than start.
        if (nativeAudioActive) {
            stopByTap()
            return
        }
        // No session starts while a reply is in progress, speech is playing or the mic is already
        // open.
        if (_ui.value.busy || _ui.value.speaking || _ui.value.micOpen) return
        if (!micReady()) {
            update { it.copy(caption = "Allow Flora's microphone permission to use live voice.") }
            return
        }
        if (!brainConfig.hasKey(CloudProvider.OPENAI)) {
            update { it.copy(caption = "Live voice needs your OpenAI API key under Brain.", liveVoice = false) }
            return
        }
        // The local Stop recognizer must be loaded first, because the session is built with it.
        val stopModel = voice.vosk.loadedModel() ?: run {
            update { it.copy(caption = "Wait for the phone's local Stop recognizer to load.", liveVoice = false) }
            return
        }
        // Current speech is cut, the tap owns listening, and wake listening is paused so the
        // session has the microphone.
        stopSpeakingNow()
        listenControl.begin("tap")
        conversationActive = false
        wake.pause()
        var localAnswerRecorded = false
        // Declared before assignment so the callbacks below can compare against the session they
        // belong to.
        lateinit var session: NativeRealtimeSession
        val liveExchange = CompletedLiveExchange()

        session = NativeRealtimeSession(
            getApplication<Application>(),
            { brainConfig.key(CloudProvider.OPENAI) },
            stopModel,
            _ui.value.language.name,
            object : NativeRealtimeSession.Callbacks {
                override fun ready(aec: Boolean) {
                    // Callbacks from a session that has been replaced or closed are ignored; every
                    // callback repeats this identity check.
                    if (nativeRealtime !== session) return
                    update {
                        it.copy(
                            mood = Mood.LISTENING,
                            busy = false,
                            caption = if (aec) "Live voice · speak to interrupt"
                            else "Live voice · echo cancellation unavailable; use headphones",
                            micOpen = true,
                            liveVoice = true,
                            nativeAudio = true,
                        )
                    }
                }

                override fun input(text: String) {
                    if (nativeRealtime !== session) return
                    if (!onScreen) return
                    // A new utterance starts a fresh turn, so a local answer from the previous
                    // turn no longer counts.
                    localAnswerRecorded = false
                    liveExchange.interrupt()
                    // A spoken stop phrase ends the live session.
                    if (StopListeningIntent.matches(text)) {
                        stopListeningByOwner("live_voice_stop", true)
                        return
                    }
                    // Canvas questions are answered locally; the session only speaks the answer.
                    val canvasCommand = FaceCanvas.command(text) as? FaceCanvas.Command.Query
                    val canvasAnswer = canvasCommand?.let {
                        QuickAnswer.canvasMath(it.question) ?: QuickAnswer.answer(it.question)
                    }
                        if (canvasCommand != null && canvasAnswer != null) {
                            pushUser(text)
                            pushFlora(canvasAnswer.spoken)
                            convLog.user("live_voice_canvas", text)
                            convLog.reply(canvasAnswer.spoken, null, "local:canvas")
                            afterTurnMemory(text, canvasAnswer.spoken, currentSpeaker(), "local:canvas", false)
                            // Passed to output handling so this turn is marked as already answered
                            // and logged locally.
                            localAnswerRecorded = true
                            // The canvas title is capped at 80 characters of the question.
                            val first = canvasCommand.question.take(80)
                            // Workings come first, one per line, then "Answer: …". If there are no
                            // workings, the detail is just the spoken answer.
                            val detail = canvasAnswer.workings.joinToString("\n").let {
                                if (it.isBlank()) canvasAnswer.spoken else "$it\nAnswer: ${canvasAnswer.spoken}"
                            }
                            update {
                                it.copy(
                                    lastHeard = text,
                                    lastReply = canvasAnswer.spoken,
                                    faceCanvas = FaceCanvasContent(first, detail),
                                )
                            }
                            // The session only voices the locally computed answer; the transcript
                            // is not dispatched.
                            session.respond(canvasAnswer.spoken)
                            return
                        }
                    routingLiveTranscript = true
                    // Reset each turn so a value left from an earlier transcript cannot decide
                    // whether this session stays open.
                    liveOrdinaryDispatch = false
                    try {
                        onTranscript(text)
                    } catch (cause: Throwable) {
                        routingLiveTranscript = false
                        if (!liveOrdinaryDispatch && nativeRealtime === session) {
                            closeNativeRealtime()
                            throw cause
                        }
                        if (nativeRealtime === session) {
                            liveExchange.begin(text, currentSpeaker())
                        }
                        throw cause
                    }
                    routingLiveTranscript = false
                    // A transcript not taken by the ordinary dispatcher ends the live session.
                    if (!liveOrdinaryDispatch) {
                        val activeSession = nativeRealtime === session
                        if (!activeSession) return
                        closeNativeRealtime()
                        return
                    }
                    if (nativeRealtime === session) {
                        liveExchange.begin(text, currentSpeaker())
                    }
                }

                override fun output(text: String, complete: Boolean) {
                    if (nativeRealtime !== session) return
                    consumeNativeRealtimeOutput(text, complete, liveExchange, localAnswerRecorded)
                }

                override fun interrupted() {
                    if (nativeRealtime !== session) return
                    localAnswerRecorded = false
                    liveExchange.interrupt()
                    update {
                        it.copy(
                            mood = Mood.LISTENING,
                            busy = false,
                            caption = "Live voice · listening",
                            floraReply = "",
                            floraReplySpan = Caption.NONE,
                            liveVoice = true,
                        )
                    }
                }

                override fun localStop() {
                    if (nativeRealtime === session) {
                        stopListeningByOwner("live_local_stop", true)
                    }
                }

                // Remote end: the session is released and wake listening resumes if allowed, with
                // the reason shown as the caption.
                override fun ended(reason: String) {
                    if (nativeRealtime !== session) return
                    closeNativeRealtime()
                    conversationActive = false
                    update {
                        it.copy(
                            mood = Mood.IDLE,
                            caption = reason,
                        )
                    }
                    resumeWakeIfAllowed()
                }
            }
        )
        // Published before start() so callbacks fired during start already pass the identity
        // check.
        nativeRealtime = session
        // Stay on the thinking face until the session reports ready.
        update {
            it.copy(
                mood = Mood.THINKING,
                busy = false,
                caption = "Connecting live voice…",
                micOpen = false,
                liveVoice = true,
                wakeArmed = false,
                nativeAudio = true,
            )
        }
        session.start()
    }

}
