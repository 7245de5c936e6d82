package online.telderia.floravivo

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import online.telderia.floravivo.byok.BrainConfigStore
import online.telderia.floravivo.byok.HubUrlGuard

class FloraViewModel(application: Application) : AndroidViewModel(application) {
    private val store = PairingStore(application)
    internal val hub = HubClient(store)
    internal val brainConfig = BrainConfigStore(application, BrainConfigLegacy.preferences(application))
    internal val voice = Voice(application)
    private val wake = WakeListener(application)
    internal val convLog = ConvLog(application)
    internal val stoppableWork = StoppableWork(application)

    internal val _ui = MutableStateFlow(
        FloraUiState(
            paired = hub.isPaired(),
            addressBlocked = hub.addressMissing(),
            // A paired hub or a saved direct brain both count as connected.
            connected = hub.isPaired() || brainConfig.directReady(),
        ),
    )

    @Volatile
    private var conversationActive = false

    @Volatile
    private var guardCaptureLease = false

    internal var listenGeneration = 0L

    @Volatile
    private var mediaHandoffActive = false

    @Volatile
    internal var memoryClearing = false

    @Volatile
    private var onScreen = false

    @Volatile
    private var pendingMood: Mood? = null

    @Volatile
    private var setupOpen = false

    @Volatile
    private var lastUserTurnAt = 0L

    private val listenControl = object : ListenControl {
        override val busy get() = _ui.value.busy
        override val text get() = _ui.value.text
        override val mounted get() = _ui.value.mounted
        override fun cancelFinalWatchdog() = voice.cancelFinalWatchdog()
        override fun partial(said: String) = update { it.copy(text = said) }
        override fun pause() = wake.pause()
        override fun story(seconds: Int) = voice.story(seconds)
        override fun failTurn(message: String, purpose: String, speechStops: Boolean) = failCurrentTurn(message, purpose, speechStops)
        override fun startTurn(fromConversation: Boolean, trigger: String) = this@FloraViewModel.startTurn(fromConversation, trigger)
        override fun busy() = update {
            it.copy(mood = Mood.THINKING,
                status = "Getting ready...", partial = "",
                tts = "", ttsActive = false)
        }
        override fun displayCommand(command: String) = update { it.copy(inputText = command) }
        override fun thinking() = update {
            it.copy(status = "Thinking...", result = "")
        }
        // Memory extraction is skipped while memory is being cleared.
        override fun refine() { if (!memoryClearing) extractMemories() }
        override fun speakReply() = speakReplyTts()
        override fun idleStatus(state: FloraUiState) = this@FloraViewModel.idleStatus(state)
        // Wake renewal needs a BYOK build, native live voice, Flora on screen, not on-device-only
        // mode, a wake-capable listener and a power mode that wakes in the foreground.
        override fun renew() { if (BuildConfig.BYOK && _ui.value.nativeLiveVoice && onScreen && !onDeviceOnly && wake.canWake() && _ui.value.powerMode.wakeOnForeground) wake.renew() }
    }

    fun pair(nonce: String, hubBase: String?, onResult: (Boolean) -> Unit) {
        // A null hubBase is passed to the guard as an empty string. The format check below runs
        // only for a non-blank address.
        if (!HubUrlGuard.check(hubBase ?: "").ok) {
            onResult(false)
            return
        }
        if (!hubBase.isNullOrBlank() && !PairingStore.isValidHubBase(hubBase)) {
            onResult(false)
            return
        }
        viewModelScope.launch {
            // Pairing runs on the IO dispatcher. Paired, address and connected state are read back
            // from the hub whatever the result, and onResult is called only after the UI update.
            val ok = withContext(Dispatchers.IO) { hub.pair(nonce, hubBase) }
            update {
                it.copy(
                    paired = hub.isPaired(),
                    addressBlocked = hub.addressMissing(),
                    connected = hub.isPaired() || brainConfig.directReady(),
                )
            }
            onResult(ok)
        }
    }

    fun unpair(): Boolean {
        // The store is cleared before the state is read back. Connected stays true while a direct
        // brain is saved. The return value is the result of clear.
        val clear = store.clear()
        val paired = hub.isPaired()
        update {
            it.copy(
                paired = paired,
                addressBlocked = hub.addressMissing(),
                connected = paired || brainConfig.directReady(),
            )
        }
        return clear
    }

    fun lookNow() {
        // prepareOrdinaryMedia is evaluated first, before the clearing, busy and keyboard checks.
        if (!prepareOrdinaryMedia("taking a picture") || memoryClearing || _ui.value.busy || _ui.value.keyboardVisible) {
            return
        }
        lastUserTurnAt = Clocks.elapsed()
        wake.pause()
        update {
            it.copy(
                mood = Mood.THINKING,
                status = "Looking…",
                transcript = "",
                busy = true,
                closeSetupRequest = if (setupOpen) it.closeSetupRequest + 1 else it.closeSetupRequest,
                visionNote = null,
            )
        }
        lookAtWorld("What do you see?", userInitiated = true)
    }

    fun startTurn(fromConversation: Boolean = false, trigger: String = "tap") {
        // Guard capture holds the turn, so talking is refused with a status hint.
        if (guardCaptureLease) {
            update { it.copy(status = "Guard capture is active. Stop it in Guard to talk.") }
            return
        }
        if (memoryClearing) return
        // Only a plain tap outside a conversation goes through floating-talk routing. Other
        // triggers and conversation follow-ups take the ordinary path below.
        if (_ui.value.nativeLiveVoice && trigger == "tap" && !fromConversation) {
            val route = FloatingTalkRoute.decide(
                true,
                onScreen,
                _ui.value.powerMode.allowsMic("tap"),
                _ui.value.keyboardVisible,
            )
            when (route) {
                FloatingTalkRoute.Route.OPEN_FLORA -> {
                    // The status depends on whether Flora could be brought forward and on whether
                    // the microphone is paused.
                    val returned = returnToFlora()
                    update {
                        it.copy(
                            status = if (!returned) {
                                "Open Flora, then tap Talk for live voice."
                            } else if (it.powerMode == PowerMode.OFF) {
                                "Microphone paused — use Type or Setup to resume"
                            } else {
                                "Tap Talk here to connect live voice."
                            },
                        )
                    }
                    return
                }
                FloatingTalkRoute.Route.MIC_PAUSED -> {
                    update { it.copy(status = "Microphone paused — use Type or Setup to resume") }
                    return
                }
                FloatingTalkRoute.Route.NATIVE -> {
                    // GPT_LIVE has its own native start. Every other engine uses the realtime
                    // start.
                    if (_ui.value.liveVoiceEngine == LiveVoiceEngine.GPT_LIVE) {
                        startNativeGptLive()
                        return
                    }
                    startNativeRealtime()
                    return
                }
                FloatingTalkRoute.Route.ORDINARY, FloatingTalkRoute.Route.TYPING -> Unit
            }
        } else {
            val value = _ui.value
            // A power mode that forbids this trigger ends the turn. OFF shows the paused hint, and
            // other modes show the idle status.
            if (!value.powerMode.allowsMic(trigger)) {
                convLog.event("listen_skip", "trigger=$trigger reason=power_mode mode=${value.powerMode.name}")
                update {
                    it.copy(
                        status = if (value.powerMode == PowerMode.OFF) {
                            "Microphone paused — use Type or Setup to resume"
                        } else {
                            idleStatus(it)
                        },
                    )
                }
                return
            }
            // In LOW mode the microphone opens only while Flora is on screen. Otherwise Flora is
            // brought forward and the user has to tap Talk again.
            if (value.powerMode == PowerMode.LOW && !onScreen) {
                convLog.event("listen_skip", "trigger=$trigger reason=low_foreground_required")
                returnToFlora()
                update { it.copy(status = "Low power — tap Talk here to open the microphone") }
                return
            }
            // A second start while a turn is busy is only logged.
            if (value.busy) {
                convLog.event("listen_skip", "trigger=$trigger reason=busy")
                return
            }
            // Similarity is logged to two decimals, e.g. 0.8731 is logged as 0.87.
            val similarity = "%.2f".format(value.lastSimilarity)
            convLog.event(
                "listen_start",
                "trigger=$trigger conv=${value.conversationMode}/$conversationActive face=${value.facePresent}" +
                    " owner=${value.ownerRecognised} sim=$similarity keyboard=${value.keyboardVisible}" +
                    " media=$mediaHandoffActive",
            )
            if (!_ui.value.keyboardVisible) {
                // begin can refuse the turn. No stop flags, speech or UI state have been changed
                // yet, so a refusal leaves the previous state as it was.
                if (!listenControl.begin(trigger)) {
                    convLog.event("listen_skip", "trigger=$trigger reason=owner_stopped")
                    return
                }
                // Stop and error flags left over from the previous turn are reset before speech is
                // stopped and the new turn is marked busy.
                update { it.copy(stopRequested = false, stopConfirmed = false, turnError = null) }
                voice.stopSpeaking()
                pendingMood = null
                update { it.copy(speaking = false) }
                // Each new turn takes the next generation number. Callbacks capture it, so results
                // of an older turn are dropped once a later turn has raised the counter.
                val generation = ++listenGeneration
                lastUserTurnAt = Clocks.elapsed()
                mediaHandoffActive = false
                stoppableWork.clearDeferred()
                // conversationActive is only ever set to true here. This method never clears it.
                if (fromConversation || _ui.value.conversationMode) {
                    conversationActive = true
                }
                wake.pause()
                update {
                    it.copy(
                        mood = Mood.THINKING,
                        status = "Getting ready...",
                        transcript = "",
                        reply = "",
                        ttsActive = false,
                        busy = true,
                        turnError = null,
                        visionNote = null,
                    )
                }
                val listen = {
                    // Callbacks of an older turn are ignored once a newer turn has started.
                    if (generation == listenGeneration) {
                        voice.listen(
                            { said -> onHeard(generation, said) },
                            { err -> onListenError(generation, err) },
                            { partial -> onPartialHeard(generation, partial) },
                            { onMicOpen(generation, trigger) },
                            { onSpeechEnd(generation, trigger) },
                            { command -> onHeardCommand(generation, command) },
                            { onListenIdle(generation) },
                            { onNoSpeech(generation, trigger) },
                            {
                                // This callback checks the generation again because it can fire
                                // after a newer turn has already started.
                                if (generation == listenGeneration) {
                                    listenControl.prepareMic()
                                    update {
                                        it.copy(
                                            mood = Mood.THINKING,
                                            status = "Getting ready...",
                                            partial = "",
                                            ttsActive = false,
                                        )
                                    }
                                }
                            },
                        )
                    }
                }
                listen()
            }
        }
    }
}
