package online.telderia.floravivo

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import online.telderia.floravivo.byok.BrainConfigStore
import online.telderia.floravivo.byok.CloudProvider
import online.telderia.floravivo.byok.NativeRealtimeSession
import online.telderia.floravivo.camera.CameraIntent
import online.telderia.floravivo.camera.CameraStore
import online.telderia.floravivo.camera.Cameras
import online.telderia.floravivo.hands.FloraHands
import online.telderia.floravivo.hands.PhoneIntent
import online.telderia.floravivo.inbox.InboxQuery
import online.telderia.floravivo.memory.SharedMemory
import online.telderia.floravivo.pantry.PantryIntent
import online.telderia.floravivo.phonedata.PhoneDataController
import org.json.JSONException
import org.json.JSONObject

class FloraViewModel(
    application: Application,
) : AndroidViewModel(application) {

    private val _ui = MutableStateFlow(FloraUiState())

    private var listenGeneration = 0L

    @Volatile var memoryClearing = false
    var memoryClearJob: Job? = null

    @Volatile private var nativeRealtime: NativeRealtimeSession? = null
    @Volatile private var onScreen = false

    internal val brainConfig = BrainConfigStore(application)
    private val convLog = ConvLog(application)
    private val cameraStore = CameraStore(application)
    private val stoppableWork = StoppableWork()
    lateinit var phoneData: PhoneDataController

    fun submitTypedTurn(textRaw: String) {
        // Blank or all-whitespace input only closes the keyboard; no turn is started or logged.
        val s = textRaw.trim()
        if (s.isEmpty()) {
            update { it.copy(keyboardOpen = false) }
            return
        }
        // Checked before the stop-listening and power-mode intents, so text that phoneData admits
        // always goes to handlePhoneData, and pendingOut is left as it was.
        if (phoneData.admit(s)) {
            beginAssistantUserTurn()
            update { it.copy(userText = s, keyboardOpen = false) }
            convLog.user("typed", s)
            pushUser(s)
            handlePhoneData(s)
            return
        }
        beginAssistantUserTurn()
        update { it.copy(pendingOut = null) }
        if (StopListeningIntent.matches(s)) {
            update { it.copy(userText = s, keyboardOpen = false) }
            convLog.user("typed", s)
            pushUser(s)
            convLog.event("stop_listening_intent", "source=typed hands=${handsSessionActive()}")
            stopListeningByOwner("typed_stop", true)
            return
        }
        // A navigation match or a failed media preparation ends the turn here, before the text is
        // logged or shown.
        if (handleNavigation(s) || !prepareOrdinaryMedia("starting a typed request")) return
        if (PowerModeIntent.parse(s) != null) {
            convLog.user("typed", s)
            pushUser(s)
            update { it.copy(userText = s, keyboardOpen = false) }
            handlePowerMode(s)
            return
        }
        if (memoryClearing) {
            // A memory clear is still running: wait for it, then retry unless a newer turn came in.
            val clearJob = memoryClearJob
            // Captured so the retry is dropped if listenGeneration moves on while the clear
            // finishes.
            val generation = listenGeneration
            viewModelScope.launch {
                clearJob?.join()
                // Retries with the raw text, so every routing check runs again from the start.
                if (listenGeneration == generation) submitTypedTurn(textRaw)
            }
            return
        }
        // A reply still being produced or spoken is stopped before the new request takes over.
        if (_ui.value.busy || _ui.value.speaking) {
            stopSpeakingNow()
        }
        stoppableWork.clearDeferred()
        update {
            it.copy(
                mood = Mood.THINKING,
                status = "Thinking...",
                userText = s,
                reply = "",
                busy = true,
                keyboardOpen = false,
                typedDraft = "",
                typedPreview = "",
                typedHint = "",
            )
        }
        convLog.user("typed", s)
        pushUser(s)
        // Worked out up front but used only after the handlers below, which take priority over a
        // quick answer. The device read is passed as a lambda rather than done here.
        val quick = QuickAnswer.answer(s)
            ?: DeviceStatusAnswer.answer(s) { DeviceStatusAnswer.read(getApplication<Application>()) }
        val timer = TimerIntent.parse(s)
        val pantry = PantryIntent.parse(s)
        val asksWhoIAm = FaceIdentityQuestion.matches(s)
        // A look needs picturesWhenAsked; with it off, a who-am-I question gets the explanation
        // further down instead.
        val look = _ui.value.picturesWhenAsked && (asksWhoIAm || WorldVision.isLookRequest(s))
        val phone = PhoneIntent.parse(s)
        val media = MediaIntent.parse(s)
        val cameraRequest = CameraIntent.parse(s)
        // The camera list is read only when the text names a camera request.
        val cameras = if (cameraRequest != null) cameraStore.list() else emptyList()
        val camera = when {
            cameraRequest == null -> null
            // For a list-all request the first camera is shown and the full list is passed along
            // with it.
            cameraRequest.listAll -> cameras.firstOrNull()
            else -> Cameras.match(cameraRequest.name, cameras)
        }
        // Short-circuits, so the first handler that returns true owns the turn and the rest never
        // run.
        if (handleSelfKnowledge(s) || handleLocationReminder(s) || handlePetName(s, true) ||
            handleNameMemory(s, true) || handleFaceLook(s) || handleFaceCanvas(s, true)
        ) return
        // Name statements and recall questions go straight to think and skip every later route.
        if (NameMemoryIntent.isNameStatement(s) || SharedMemory.isRecallQuestion(s)) {
            think(s, true)
            return
        }
        if (handleUpdateRequest(s) || handleNetworkRequest(s) || handleSensorRequest(s) ||
            handleVoiceOptions(s) || repeatLastReply(s)
        ) return
        if (InboxQuery.parse(s) != null) {
            handleInbox(s)
            return
        }
        if (phoneData.routes(s)) {
            handlePhoneData(s)
            return
        }
        if (SpeechTimingIntent.isQuery(s) || SpeechTimingIntent.parse(s) != null) {
            changeListeningPace(s)
            return
        }
        if (DeviceCapabilities.isHelp(s)) {
            convLog.event(
                "capabilities",
                "typed hands=true/${FloraHands.instance != null} camera=${deviceCapabilities().cameraReady} pictures=${_ui.value.picturesWhenAsked}",
            )
            speakLine(deviceCapabilities().overview(), Mood.IDLE)
            return
        }
        if (DeviceCapabilities.isModelQuestion(s)) {
            speakLine(brainDescription(), Mood.IDLE)
            return
        }
        if (asksWhoIAm && !_ui.value.picturesWhenAsked) {
            speakLine(
                "Pictures when I ask is switched off. Turn it on in Setup, Talking & listening, then ask me to look at you.",
                Mood.IDLE,
            )
            return
        }
        if (camera != null) {
            showCamera(camera, cameraRequest?.listAll == true, cameras)
            return
        }
        // A look request wins over a media match that comes from the same text.
        if (media != null && !look) {
            playMedia(media)
            return
        }
        if (quick != null) {
            speakLine(quick.spoken, Mood.HAPPY)
            return
        }
        if (timer != null) {
            scheduleReminder(timer)
            return
        }
        // If handlePhone returns false, the text falls through to the look, pantry and think
        // routes.
        if (phone != null && !look && handlePhone(phone)) return
        if (look) {
            lookAtWorld(s)
            return
        }
        if (pantry != null) {
            handlePantry(pantry)
            return
        }
        think(s, true)
    }

    fun dismissKeyboard() {
        update { it.copy(keyboardOpen = false, typedDraft = "", typedPreview = "", typedHint = "") }
        resumeWakeIfAllowed()
    }

    fun nativeVoiceAvailabilityForTest(): JSONObject = throw IllegalStateException("Check failed.")

    @Throws(JSONException::class)
    fun nativeVoiceFixtureForTest(phase: String) {
        if (!Edition.debugHooksOn) return
        when (phase) {
            "start" -> startNativeRealtime()
            "stop" -> stopByTap()
            "prompt" -> if (onScreen) nativeRealtime?.neutralPromptForTest()
        }
    }

    fun jevDecisionFixtureForTest(nonce: String) {
        // The nonce must be exactly 32 lowercase hex characters, because matches checks the whole
        // string.
        if (Edition.debugHooksOn && Regex("[a-f0-9]{32}").matches(nonce)) {
            viewModelScope.launch(Dispatchers.IO) {
                convLog.event("jev_decision_fixture", "nonce=$nonce")
            }
        }
    }
}

internal fun injectLookForTestUpdate(text: String, update: FloraUiState): FloraUiState {
    return update.copy(userText = text, busy = true)
}

internal fun injectBridgeForTestUpdate(text: String, update: FloraUiState): FloraUiState {
    return update.copy(userText = text, busy = true)
}

internal fun injectByokImportForTestEntry(model: FloraViewModel, provider: CloudProvider): CharSequence {
    return "${provider.id}=${model.brainConfig.maskedKey(provider)}"
}

internal fun injectByokImportForTestResult(tag: String, model: FloraViewModel, ok: Boolean, msg: String) {
    Log.i(tag, "import test ok=$ok :: $msg")
    // Brain mode is switched on only after a successful import. The mode and readiness are logged
    // either way.
    if (ok) {
        model.setBrainMode(true)
    }
    Log.i(tag, "mode=${model.brainConfig.brainMode.id} directReady=${model.brainConfig.directReady()}")
}

internal fun injectByokTestForTestResult(tag: String, model: FloraViewModel, ok: Boolean, msg: String) {
    Log.i(tag, "test result ok=$ok msg=\"$msg\"")
    // As with import, only a passing test switches brain mode on.
    if (ok) {
        model.setBrainMode(true)
    }
    Log.i(tag, "mode=${model.brainConfig.brainMode.id} directReady=${model.brainConfig.directReady()}")
}

internal fun injectMediaForTestUpdate(file: String, update: FloraUiState): FloraUiState {
    return update.copy(userText = file, busy = true)
}

internal fun injectMediaForTestClear(update: FloraUiState): FloraUiState {
    return update.copy(busy = false)
}

internal fun injectTimerForTestUpdate(timer: String, update: FloraUiState): FloraUiState {
    return update.copy(userText = timer, busy = true)
}

internal fun injectTimerForTestClear(update: FloraUiState): FloraUiState {
    return update.copy(busy = false)
}
