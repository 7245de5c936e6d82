package online.telderia.floravivo

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import online.telderia.floravivo.byok.BrainConfigStore
import online.telderia.floravivo.byok.ResponseMode
import online.telderia.floravivo.network.NetworkIntent
import online.telderia.floravivo.senses.SensorRequest
import online.telderia.floravivo.update.AppUpdates
import online.telderia.floravivo.update.UpdateIntent

class FloraViewModel(app: Application) : AndroidViewModel(app) {

    // Bumped on every new listen; late results from an older turn compare against it and stay quiet.
    internal var listenGeneration = 0L
    @Volatile private var mediaHandoffActive = false
    @Volatile private var onScreen = false
    @Volatile private var setupOpen = false
    @Volatile internal var turnJob: Job? = null

    internal val brainConfig = BrainConfigStore(app)
    internal val voice = Voice(app)
    private val personaStore = PersonaStore(app)
    internal val modelNews = BrainNews(app)
    internal val elevenLoads = VoiceKeyLoadGate()
    internal val convLog = ConvLog(app)
    private val wake = WakeListener(app)

    internal val _ui = MutableStateFlow(FloraUiState())

    @Volatile private var lastOpenerAt = 0L

    private val listenControl = ListenControl(this)

    fun setResponseMode(mode: ResponseMode) {
        brainConfig.responseMode = mode
        // Fast mode follows the mode read back from the store, not the argument, so persona and
        // store cannot disagree.
        personaStore.fastMode = brainConfig.responseMode == ResponseMode.QUICK
        update {
            val responseMode = brainConfig.responseMode
            it.copy(fastMode = personaStore.fastMode, responseMode = responseMode)
        }
        convLog.event("response_mode", "mode=${brainConfig.responseMode.id}")
    }

    internal fun refreshElevenUi() {
        update {
            it.copy(
                elevenEnabled = brainConfig.elevenVoiceEnabled,
                elevenKeySet = brainConfig.elevenKey().isNotBlank(),
                elevenVoiceId = brainConfig.elevenVoiceId,
                elevenModel = brainConfig.elevenModel,
            )
        }
    }

    /** Turning the cloud voice on needs a saved key and a valid voice; returns whether the setting took. */
    fun setElevenEnabled(on: Boolean): Boolean {
        // Turning the voice off is always allowed; only turning it on is gated.
        if (on && (brainConfig.elevenKey().isBlank() || !CloudSpeech.validVoice(brainConfig.elevenVoiceId))) {
            return false
        }
        brainConfig.elevenVoiceEnabled = on
        refreshElevenUi()
        // Reports the value read back from the store, so a setting that did not persist returns
        // false even after the assignment.
        return brainConfig.elevenVoiceEnabled == on
    }

    fun setElevenModel(model: String) {
        brainConfig.elevenModel = model
        refreshElevenUi()
    }

    /** Only a voice from the loaded account list can be chosen. */
    fun setElevenVoice(id: String) {
        // An id that is not in the loaded list is ignored silently; with an empty list, for
        // example after the key is cleared, nothing can be chosen.
        if (_ui.value.elevenVoices.any { it.id == id }) {
            brainConfig.elevenVoiceId = id
            refreshElevenUi()
        }
    }

    fun clearElevenKey(): Boolean {
        // Invalidating first makes any in-flight voice load fail its receipt check, so it cannot
        // refill the list after the key is gone.
        elevenLoads.invalidate()
        stopSpeakingNow()
        val cleared = brainConfig.clearElevenKey()
        refreshElevenUi()
        if (cleared) {
            // The list is kept if the key could not be cleared, so it still matches the saved key.
            update { it.copy(elevenVoices = emptyList()) }
        }
        return cleared
    }

    fun loadElevenVoices(candidate: String? = null, cb: (Boolean, String) -> Unit) {
        val key = brainConfig.elevenKey()
        // The receipt lets a load that was overtaken by a key change drop its result.
        val receipt = elevenLoads.begin(key)
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                // A candidate key is tried before it is saved; without one the stored key is used.
                // Any failure is caught here and becomes cb(false, message), with an empty message
                // when the exception has none.
                runCatching { CloudSpeech.fetchVoices(candidate ?: key) }
            }
            // A superseded load returns without calling cb, so callers must not rely on the
            // callback always firing.
            if (!elevenLoads.isCurrent(receipt)) return@launch
            result.onSuccess { voices -> update { it.copy(elevenVoices = voices) } }
            refreshElevenUi()
            cb(result.isSuccess, result.exceptionOrNull()?.message ?: "")
        }
    }

    fun previewElevenVoice() {
        if (!prepareOrdinaryMedia("previewing a voice")) return
        stopSpeakingNow()
        // This also saves the cloud voice as enabled; with no key or no valid voice, the preview
        // ends here without any status change.
        if (!setElevenEnabled(true)) return
        wake.pause()
        update { it.copy(statusLine = "Preparing voice...", busy = true) }
        voice.speak("Hello. This is my selected ElevenLabs voice.")
    }

    private fun refreshModelNewsUi() {
        update {
            it.copy(
                modelNewsEnabled = modelNews.enabled,
                modelNewsCheckedAt = modelNews.checkedAt,
                modelNewsPending = modelNews.pending,
            )
        }
    }

    fun setModelNewsEnabled(on: Boolean) {
        modelNews.enabled = on
        // A scheduling failure is ignored; the toggle is still stored and shown.
        runCatching { BrainNews.schedule(getApplication()) }
        refreshModelNewsUi()
    }

    fun checkModelNews(cb: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { runCatching { modelNews.fetchCatalog() } }
            val offers = result.getOrNull()
            // A failed fetch logs count=0.
            convLog.event("model_catalog", "background=false success=${result.isSuccess} count=${offers?.size ?: 0}")
            refreshModelNewsUi()
            val message = if (result.isSuccess) {
                val freeCount = offers?.count { it.free }
                "Catalog checked. $freeCount models have zero token prices; account limits apply."
            } else {
                "Could not check the current catalog. The saved list is unchanged."
            }
            cb(result.isSuccess, message)
        }
    }

    /** Speaks a pending model-news line only when every attention and privacy gate allows it. */
    private fun maybeSpeakModelNews() {
        if (!_ui.value.powerMode.passiveSenses) return
        // Refreshed first so mayAnnounce and the UI see the current pending line.
        refreshModelNewsUi()
        val state = _ui.value
        val pending = modelNews.pending
        if (BrainNews.mayAnnounce(
                modelNews.enabled, pending.isNotBlank(), state.ownerRecognised, attentiveWakeAllowed(), onScreen,
                state.busy, state.speaking, state.micOpen, listenControl.explicitStopped, state.keyboardVisible,
                state.resting, setupOpen, idleMsFor(Clocks.elapsed()),
            ) && !mediaHandoffActive && !wake.isHandoffPending()
        ) {
            // Marked read before speaking, so a second call cannot announce the same line again.
            modelNews.markRead()
            refreshModelNewsUi()
            lastOpenerAt = Clocks.elapsed()
            wake.pause()
            update { it.copy(busy = true) }
            convLog.event("model_news", "announced=true")
            speakLine(pending, Mood.IDLE)
        }
    }

    private fun handleUpdateRequest(text: String): Boolean {
        val command = UpdateIntent.parse(text) ?: return false
        clearPendingTap()
        endHandsSession("update")
        val application = getApplication<Application>()
        // Captured before any async work so a later listen can silence this turn's result.
        val generation = listenGeneration
        // Confirmation speaks at once and skips the busy and thinking state used for a check or an
        // install.
        if (command == UpdateIntent.Command.CONFIRM) {
            val confirmPending = AppUpdates.confirmPending(application)
            convLog.event("app_update", "confirmation_requested=$confirmPending")
            speakLine(
                if (confirmPending) "Continue my update in Android's installer."
                else "I have no Android update confirmation waiting. Ask me to check for updates.",
                Mood.IDLE,
            )
            return true
        }
        update { it.copy(mood = Mood.THINKING, statusLine = "Checking Flora update...", busy = true) }
        val install = command == UpdateIntent.Command.INSTALL
        // An install only brings Flora forward when she is not already on screen.
        if (install && !onScreen) {
            returnToFlora()
        }
        AppUpdates.request(application, install) { line ->
            // Speak only if no newer listen started and the view model is still alive.
            if (generation == listenGeneration) {
                // The installer callback is not bound to viewModelScope, so a cleared view model
                // is detected by its cancelled Job.
                val job = viewModelScope.coroutineContext[Job]
                if (job != null && job.isActive) {
                    convLog.event("app_update", "request=${if (install) "install" else "check"} result_ready=true")
                    speakLine(line, Mood.IDLE)
                }
            }
        }
        return true
    }

    private fun handleSensorRequest(text: String): Boolean {
        val command = SensorRequest.parse(text) ?: return false
        clearPendingTap()
        endHandsSession("sensor_read")
        val application = getApplication<Application>()
        val generation = listenGeneration
        update { it.copy(mood = Mood.THINKING, statusLine = "Checking phone sensors...", busy = true) }
        turnJob = viewModelScope.launch {
            val line = withContext(Dispatchers.IO) { SensorRequest.read(application, command) }
            if (generation == listenGeneration) {
                speakLine(line, Mood.IDLE)
            }
        }
        return true
    }

    private fun handleNetworkRequest(text: String): Boolean {
        val command = NetworkIntent.parse(text) ?: return false
        clearPendingTap()
        endHandsSession("network_read")
        val application = getApplication<Application>()
        val generation = listenGeneration
        update { it.copy(mood = Mood.THINKING, statusLine = "Checking local network...", busy = true) }
        turnJob = viewModelScope.launch {
            val line = withContext(Dispatchers.IO) { NetworkIntent.read(application, command) }
            if (generation == listenGeneration) {
                speakLine(line, Mood.IDLE)
            }
        }
        return true
    }
}
