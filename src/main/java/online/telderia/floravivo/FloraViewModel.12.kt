package online.telderia.floravivo

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import online.telderia.floravivo.byok.BrainConfigStore
import online.telderia.floravivo.byok.CloudProvider
import online.telderia.floravivo.byok.GptLiveProtocol
import online.telderia.floravivo.byok.NativeGptLiveSession

class FloraViewModel(app: Application) : AndroidViewModel(app) {

    @Volatile
    private var conversationActive = false
    private var finishingGptLive: LiveAudioHandle? = null
    private var gptCaptionDraft: LiveCaptionDraft? = null
    private var gptUsageOwner: LiveAudioHandle? = null
    @Volatile
    private var guardCaptureLease = false
    private var liveReviewSerial = 0L
    @Volatile
    private var memoryClearing = false
    @Volatile
    private var nativeGptLive: LiveAudioHandle? = null
    @Volatile
    var onScreen: Boolean = false
        private set
    @Volatile
    private var setupOpen = false
    private val brainConfig: BrainConfigStore
    private val voice: Voice
    private val wake: WakeListener
    private val _ui: MutableStateFlow<FloraUiState>
    private val listenControl = ListenControl()

    private fun startNativeGptLive() {
        if (memoryClearing || !onScreen || setupOpen || guardCaptureLease) return
        if (!_ui.value.powerMode.allowsMic("tap")) return
        // A tap while live audio is active stops it instead of starting another session.
        if (nativeAudioActive) {
            stopByTap()
            return
        }
        // A new session cannot start until the previous one reports ended().
        if (finishingGptLive != null) {
            update { it.copy(status = "Finalizing the previous GPT-Live session. Tap Talk again when it closes.") }
            return
        }
        if (_ui.value.busy || _ui.value.speaking || _ui.value.micOpen) return
        if (!micReady()) {
            update { it.copy(status = "Allow Flora's microphone permission to use GPT-Live.") }
            return
        }
        if (!brainConfig.hasKey(CloudProvider.OPENAI)) {
            update { it.copy(status = "GPT-Live needs your OpenAI API key and API credits under Brain. ChatGPT sign-in is separate.") }
            return
        }
        // The loaded local model is passed as stopClassifier, so the session cannot start without
        // it.
        val model = voice.vosk.loadedModel()
        if (model == null) {
            update { it.copy(status = "Wait for the phone's local Stop recognizer to load.") }
            return
        }
        // Speech output is stopped and wake listening paused before the live session takes the
        // mic.
        stopSpeakingNow()
        listenControl.begin("tap")
        conversationActive = false
        wake.pause()
        val draft = LiveCaptionDraft()
        gptCaptionDraft = draft
        // Callbacks compare against this handle so events from a replaced session are ignored.
        lateinit var handle: LiveAudioHandle
        // Both are lateinit because the callbacks, the handle and the session refer to each other.
        // start() is called last, after the handle and ownership fields are set.
        lateinit var session: NativeGptLiveSession
        session = NativeGptLiveSession(app = getApplication<Application>(),
                apiKeyProvider = { brainConfig.key(CloudProvider.OPENAI) },
                stopClassifier = model, sourceLanguageName = _ui.value.language.name,
                liveTimelyCorrections = _ui.value.liveTimelyCorrections,
                callbacks = object : NativeGptLiveSession.Callbacks {
                    override fun ready(aec: Boolean) {
                        if (nativeGptLive !== handle || !onScreen) return
                        listenControl.micReady()
                        update {
                            it.copy(mood = Mood.LISTENING, micOpen = true, nativeListening = true,
                                    status = if (aec) "GPT-Live · listening and speaking" else "GPT-Live · use headphones; echo cancellation unavailable")
                        }
                    }

                    override fun caption(speaker: GptLiveProtocol.Speaker, eventId: String, delta: String,
                                         startMs: Double, endMs: Double,) {
                        if (nativeGptLive !== handle || !onScreen) return
                        try {
                            val target = if (speaker == GptLiveProtocol.Speaker.USER) LiveCaptionDraft.Speaker.USER
                            else LiveCaptionDraft.Speaker.ASSISTANT
                            // When append returns false, the UI is left unchanged.
                            if (!draft.append(target, eventId, delta, startMs, endMs)) return
                            // Only the last 2,000 characters are shown; a 2,500-character
                            // transcript shows characters 501 to 2,500.
                            val you = draft.text(LiveCaptionDraft.Speaker.USER).takeLast(2_000)
                            val aiText = cleanNativeRealtimeText(
                                    draft.text(LiveCaptionDraft.Speaker.ASSISTANT)).takeLast(2_000)
                            update {
                                it.copy(aiReply = aiText, partialUser = you, partialAssistant = aiText,
                                        captionsOmitted = draft.omittedEarlier,)
                            }
                        } catch (_: IllegalArgumentException) {
                            stopByTap()
                            update {
                                it.copy(status = "GPT-Live captions reached their safe limit. Tap Talk for a new session.")
                            }
                        }
                    }

                    // There is no onScreen check here, so playback state keeps updating while off
                    // screen.
                    override fun speaking(actualActive: Boolean) {
                        if (nativeGptLive !== handle) return
                        update {
                            it.copy(speaking = actualActive, mood = if (actualActive) Mood.HAPPY else Mood.LISTENING,
                                    micOpen = true, nativeListening = true,)
                        }
                    }

                    override fun delegation(id: String, offsetMs: Double) {
                        if (nativeGptLive !== handle || !onScreen) return
                        session.requireTaskReview(id)
                        update {
                            it.copy(liveReviewPreferDelegation = true,)
                        }
                    }

                    // This checks gptUsageOwner, not nativeGptLive, so a usage report still counts
                    // after the session is closed, until the next start takes ownership.
                    override fun usage(seconds: Double?, finalConfirmed: Boolean) {
                        if (gptUsageOwner !== handle) return
                        update {
                            it.copy(liveSessionSeconds = seconds,
                                    liveSessionUsageBilled = finalConfirmed,)
                        }
                    }

                    override fun localStop() {
                        if (nativeGptLive === handle) stopListeningByOwner("gpt_live_local_stop", explicit = true)
                    }

                    // Both the live and the finishing session are accepted here. Only the live one
                    // releases the mic UI and resumes wake listening; a finishing one just clears
                    // its slot.
                    override fun ended(reason: String) {
                        val owned = nativeGptLive === handle ||
                                finishingGptLive === handle
                        if (!owned) return
                        val releaseUi = nativeGptLive === handle
                        if (releaseUi) closeNativeGptLive()
                        if (finishingGptLive === handle) finishingGptLive = null
                        if (releaseUi) {
                            update {
                                it.copy(mood = Mood.IDLE, micOpen = false, status = reason,)
                            }
                            resumeWakeIfAllowed()
                        }
                    }
                },)
        handle = object : LiveAudioHandle {
            override fun stop() = session.stop()
        }
        nativeGptLive = handle
        gptUsageOwner = handle
        // Caption, usage and review state is reset before connecting, and busy stays true until
        // ready() opens the mic.
        update {
            it.copy(mood = Mood.THINKING, status = "Connecting GPT-Live…", partialUser = "",
                    partialAssistant = "", showCaptions = true, captionsOmitted = false,
                    nativeListening = false, micOpen = true, speaking = false, busy = true,
                    liveTaskBusy = false, liveSessionSeconds = null, liveSessionUsageBilled = false,
                    liveReviewPreferDelegation = false,)
        }
        session.start()
    }


    fun reviewLiveTask() {
        if (!onScreen || setupOpen || guardCaptureLease || memoryClearing) return
        // While a session is live, the seed comes from its captions; otherwise the last saved task
        // draft is reused.
        val seedText = if (nativeGptLive != null) gptCaptionDraft?.editableRequest().orEmpty() else _ui.value.liveTaskDraft
        if (seedText.isBlank()) {
            update {
                it.copy(status = "Wait for your live captions, or use Type to enter the task.")
            }
            return
        }
        // The seed is read before live voice is stopped.
        stopByTap()
        // Each opening gets a new id, even when the seed text is the same.
        liveReviewSerial += 1
        val id = liveReviewSerial
        update {
            it.copy(status = "Review your task. Live voice has stopped.", liveTaskReviewOpen = true,
                    liveReviewSeedId = id, liveTaskDraft = seedText,)
        }
    }

}
