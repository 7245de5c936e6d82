package online.telderia.floravivo

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlin.collections.ArrayDeque
import kotlin.jvm.Volatile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import online.telderia.floravivo.byok.BrainConfigStore
import online.telderia.floravivo.byok.BrainMode
import online.telderia.floravivo.byok.ChatCompletionsClient
import online.telderia.floravivo.byok.CloudProvider
import online.telderia.floravivo.byok.DirectBrain
import online.telderia.floravivo.byok.HubBrain
import online.telderia.floravivo.byok.OpenRouterDictation
import online.telderia.floravivo.byok.ResponseMode
import online.telderia.floravivo.byok.SubscriptionDictation
import online.telderia.floravivo.camera.CameraStore
import online.telderia.floravivo.face.FaceStore
import online.telderia.floravivo.guard.GuardMediaSession
import online.telderia.floravivo.hands.FloraCompanion
import online.telderia.floravivo.memory.LocalMemoryStore
import online.telderia.floravivo.memory.MemorySettings
import online.telderia.floravivo.offline.OfflineBrainHub
import online.telderia.floravivo.pantry.PantryStore
import online.telderia.floravivo.phonedata.AndroidDeviceUnlockGate
import online.telderia.floravivo.phonedata.DeviceUnlockGate
import online.telderia.floravivo.phonedata.LockWatcher
import online.telderia.floravivo.phonedata.PhoneDataAccess
import online.telderia.floravivo.phonedata.PhoneDataController

// Mirrors the offline brain hub's session state into the UI state.
internal suspend fun hubSessionCollector(offlineHub: OfflineBrainHub, vm: FloraViewModel) {
    offlineHub.session.collect {
        // Each hub emission rewrites every offline field, and offlineAppReady is read again from
        // the edition each time.
        vm.update { s ->
            s.copy(
                offlineProgress = it.progress, offlineProgressText = it.progressText,
                offlineReady = it.ready, offlineError = it.error,
                offlineModelName = it.modelName, offlineDownloaded = it.downloadedBytes,
                offlineAppReady = Edition.current.offlineBrainReady,
                offlineModelSetting = it.model,
                offlineQueued = it.queuedReason,
            )
        }
    }
}

class FloraViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The volatile flags are read from service, voice and wake callbacks, which may run on other
     * threads.
     */
    @Volatile private var conversationActive = false
    private var enrolPreviewAttached = false
    @Volatile private var guardCaptureLease = false
    @Volatile private var mediaHandoffActive = false
    @Volatile private var onScreen = false
    @Volatile private var pendingMood: Mood? = null
    @Volatile private var setupOpen = false
    @Volatile private var turnJob: Job? = null
    private var wakeUnavailable = false

    private val store = PairingStore(app)
    private val hub = HubClient(store)
    private val brainConfig = BrainConfigStore(app)
    private val hubBrain = HubBrain(hub)
    /**
     * The context and history lambdas are evaluated per request, so they may use voice, which is
     * declared further down.
     */
    private val directBrain = DirectBrain(
        config = brainConfig,
        client = ChatCompletionsClient(),
        deviceContext = { deviceCapabilities().context() + "\n" + voice.vosk.timing.context() + "\nConversation messages below are the actual words displayed or spoken in this session, including local phone answers. Use your previous answer and the user's preceding request to understand follow-ups. An old answer is history, not proof of the phone's current state or permission to act. Private local-result placeholders do not contain message contents: never invent those contents. The user can ask repeat that to hear the last displayed answer locally. Voice dictation can omit words. A report that Flora talks without a look or wake word can be a complaint, not a request to enable that behaviour. Preserve negation; when intent is uncertain ask briefly instead of assuming permission or a preference." + assistantContextLine() },
        // Earlier conversation lines, before the current request.
        recentTurns = { ConversationContext.beforeCurrentRequest(conversationLines()) },
    )
    /**
     * Concurrent map, because provider status can be written from background work.
     */
    private val providerStatus = java.util.concurrent.ConcurrentHashMap<String, String>()
    /**
     * One load gate per provider in CloudProvider.ORDER; a provider outside that list has no gate.
     */
    private val providerTestGates = CloudProvider.ORDER.associateWith { VoiceKeyLoadGate() }
    // Persisted provider confirmations (and the last answering provider), restored at launch.
    private val providerOk: android.content.SharedPreferences =
        app.getSharedPreferences("flora_provider_ok", Context.MODE_PRIVATE)

    /**
     * Init blocks run in declaration order, so this must stay below providerOk or it would read an
     * uninitialised property.
     */
    init {
        restoreProviderOk()
    }

    private val memory = LocalMemoryStore.get(app)
    private val memorySettings = MemorySettings(app)
    private val voice = Voice(app)
    /**
     * The token source is asked on each transcription, so it follows the current direct-brain
     * settings.
     */
    private val cloudSpeech = SubscriptionDictation { directBrain.speechTokens() }
    /**
     * The key is read on each call, so a changed key applies without rebuilding the dictation
     * client.
     */
    private val openRouterDictation = OpenRouterDictation { brainConfig.chatKey }

    /** Guard capture takes the camera only when nothing else holds the microphone,
     * camera or voice; a recovery acquire may also run while Flora is off screen.
     * Acquiring pauses wake and stops listening and speech. */
    private val guardMediaHost = object : GuardMediaSession.Host {
        override fun tryAcquire(): Boolean = acquire(false)

        override fun tryAcquireRecovery(): Boolean = acquire(true)

        private fun acquire(recovery: Boolean): Boolean {
            val snapshot = _ui.value
            // A recovery acquire skips only the on-screen check; any other holder of the
            // microphone, camera, voice, keyboard or a running turn still refuses the lease.
            if ((!onScreen && !recovery) || guardCaptureLease || nativeAudioActive || enrolPreviewAttached
                || enrolling.get() || turnJob?.isActive == true || stoppableWork.enrollmentPending() || ordinaryCameraRequests.pending()
                || snapshot.keyboardVisible || snapshot.busy || snapshot.speaking
                || snapshot.micOpen) return false
            // The lease is set before wake and voice are stopped, so ordinaryAudioAllowed and the
            // ordinary camera gate already refuse while they shut down.
            guardCaptureLease = true
            wake.pause(); voice.cancelListening(); voice.stopSpeaking()
            update { it.copy(status = "Guard capture/upload in progress", answerIsError = true) }
            return true
        }

        override fun visible(): Boolean = onScreen

        override fun release(allowResume: Boolean) {
            // Clearing the lease first lets ordinary audio and camera requests through again
            // before wake may resume.
            guardCaptureLease = false
            update { it.copy(status = idleStatus(it)) }
            if (allowResume) resumeWakeIfAllowed()
        }
    }
    private val personaStore = PersonaStore(app)
    private val powerModeStore = PowerModeStore(app)
    private val proactiveStore = ProactiveStore(app)
    private val modelNews = BrainNews(app)
    // ElevenLabs voice catalogue.
    private val elevenCatalog = CloudSpeech(app)
    // Gate for ElevenLabs voice loads.
    private val elevenLoads = VoiceKeyLoadGate()
    private val convLog = ConvLog(app)

    /**
     * Runs after convLog is assigned, because the event callback writes to it.
     */
    init {
        OfflineBrainHub.init(app) { what, detail -> convLog.event(what, detail) }
    }

    private val mediaCache = MediaCache(app)

    private val cameraStore = CameraStore(app)

    private val pantryStore = PantryStore(app)
    private val reminders = ReminderScheduler(app.applicationContext)
    /** Generation counter for displays. */
    private val displayGen = java.util.concurrent.atomic.AtomicInteger(0)
    private val displayFetches = DisplayFetches()
    /** Generation counter for the local canvas. */
    private val canvasGen = java.util.concurrent.atomic.AtomicInteger(0)
    private val stoppableWork = StoppableWork()
    private val mapsTripSession = online.telderia.floravivo.navigation.MapsTripSession()

    /** Ordinary camera requests are allowed only on screen, with passive senses
     * on and no guard capture; unprivileged ones also need pictures-when-asked. */
    private val ordinaryCameraRequests = OrdinaryCameraRequests { privileged ->
        onScreen && _ui.value.powerMode.passiveSenses && !guardCaptureLease &&
            (privileged || _ui.value.picturesWhenAsked)
    }

    // Wake word listener, using the loaded offline model.
    private val wake = WakeListener(app) { voice.vosk.loadedModel() }

    // Far in the past, so the first reaction is not held back.
    @Volatile private var lastSenseSpokeAt = -2305843009213693952L
    /**
     * These sentinels equal -2^61, so a difference such as now minus this value stays below
     * Long.MAX_VALUE, where Long.MIN_VALUE would overflow.
     */
    @Volatile private var lastLookFireAt = -2305843009213693952L
    @Volatile private var lastLightSpokeAt = -2305843009213693952L
    @Volatile private var personaProfile = PersonaEffects.profileFor(personaStore.persona, personaStore.boldness)

    /**
     * The initial state reads wake, personaProfile and the stores, so all of them must be declared
     * above this line.
     */
    private val _ui = MutableStateFlow(FloraUiState(
        directReady = brainConfig.directReady(),
        directKey = brainConfig.maskedChatKey(),
        keySet = brainConfig.hasAnyKey(),
        directMode = brainConfig.brainMode == BrainMode.DIRECT,
        chatModel = brainConfig.chatModel,
        visionModel = brainConfig.visionModel,
        providerRows = providerRows(),
        ownerEnrolled = FaceStore(app).isOwnerEnrolled(),
        wakeAvailable = wake.isAvailable(),
        powerMode = powerModeStore.mode,
        visibleName = personaStore.persona,
        boldness = personaStore.boldness,
        restingEyeColor = personaProfile.restingEyeColor,
        faceColor = personaStore.faceColor,
        emotionalEnergy = personaProfile.energy,
        facePack = personaStore.facePack,
        frontCameraEdge = personaStore.frontCameraEdge,
        naturalVoice = personaStore.naturalVoice,
        chatGptDictation = personaStore.chatGptDictation,
        // A saved ChatGPT choice falls back to offline when this edition does
        // not offer ChatGPT.
        audioTranscriptionProvider = personaStore.dictationProvider
            .takeIf { Edition.current.chatGptAndCustomOffered || it != DictationProvider.CHATGPT }
            ?: DictationProvider.OFFLINE,
        platformRecognizer = personaStore.platformRecognizer,
        nativeLiveVoice = personaStore.nativeLiveVoice,
        liveVoice = personaStore.liveVoiceEngine,
        liveTimelyCorrections = personaStore.liveTimelyCorrections,
        floatingFace = personaStore.floatingCompanion,
        conversationMode = personaStore.conversationMode,
        lookToListen = personaStore.lookToListen,
        gestureCues = personaStore.gestureCues,
        picturesWhenAsked = personaStore.picturesWhenAsked,
        quickMode = brainConfig.responseMode == ResponseMode.QUICK,
        responseMode = brainConfig.responseMode,
        hubConfigured = hub.isPaired(),
        hubMissingAddress = hub.addressMissing(),
        controlReady = hub.isPaired() || brainConfig.directReady(),
        elevenVoiceOn = brainConfig.elevenVoiceEnabled,
        elevenKeySet = brainConfig.elevenKey().isNotBlank(),
        elevenVoiceId = brainConfig.elevenVoiceId,
        elevenModel = brainConfig.elevenModel,
        modelNewsOn = modelNews.enabled,
        modelNewsAt = modelNews.checkedAt,
        modelNewsPending = modelNews.pending,
        ttsVoice = personaStore.ttsVoice,
        language = personaStore.language,
        proactiveEnabled = proactiveStore.enabled,
    ))
    val ui: StateFlow<FloraUiState> = _ui.asStateFlow()

    private val main = Handler(Looper.getMainLooper())

    // Epoch counters for memory work.
    private val memoryEpoch = java.util.concurrent.atomic.AtomicLong(0)
    private val autoMemoryEpoch = java.util.concurrent.atomic.AtomicLong(0)
    private val autoMemoryJobs = java.util.concurrent.ConcurrentHashMap.newKeySet<Job>()
    private val memoryJobs = java.util.concurrent.ConcurrentHashMap.newKeySet<Job>()
    private val factsEpoch = java.util.concurrent.atomic.AtomicLong(0)
    private val turnSeq = java.util.concurrent.atomic.AtomicLong(0)

    /** Set while face enrolment runs. */
    private val enrolling = java.util.concurrent.atomic.AtomicBoolean(false)

    /** When the user last took a turn. */
    @Volatile private var lastUserTurnAt = Clocks.elapsed()

    /** When the proactive opener last fired. */
    @Volatile private var lastOpenerAt = -2305843009213693952L

    /**
     * Lazy, so the wake preferences are opened only when wake reports it is unavailable.
     */
    private val wakePrefs: SharedPreferences by lazy { getApplication<Application>().getSharedPreferences("flora_wake", Context.MODE_PRIVATE) }
    private val listenControl = ListenControl()
    private val ownerWakeGate = OwnerWakeGate()

    // Re-checks attentive wake every 250 ms while it stays allowed.
    private val attentiveWakeExpiry = object : Runnable {
        // The runnable re-posts itself only while attentive wake stays allowed; once that turns
        // false the chain ends.
        override fun run() { resumeWakeIfAllowed(); if (attentiveWakeAllowed()) main.postDelayed(this, 250L) }
    }

    /** Service-to-UI reactions, wired once the ViewModel is ready. */
    private val serviceReactions = object : PerceptionService.Reactions {
        override fun onKnownPersonGreet(name: String, isOwner: Boolean) {
            // Greetings are suppressed for the owner and while look-to-listen is on.
            if (nativeAudioActive || guardCaptureLease || listenControl.explicitStopped || setupOpen || !_ui.value.powerMode.passiveSenses) return
            if (isOwner || _ui.value.lookToListen) convLog.event("greet_suppressed", "reason=quiet_gaze")
            else if (!_ui.value.busy && !_ui.value.speaking) greetKnownFast(name, isOwner)
        }
        // While setup is open this returns false without calling maybeLookToListen.
        override fun onLookToListen(dwellFrames: Int) = !setupOpen && maybeLookToListen(dwellFrames)
        // Listening stops only when listenControl reports the look-away; it is told whether the
        // microphone is open on a visible, non-setup screen.
        override fun onOwnerAttention(looking: Boolean, nowMs: Long) { if (!nativeAudioActive && !guardCaptureLease && listenControl.attention(looking, _ui.value.micOpen && onScreen && !setupOpen, nowMs)) stopListeningByOwner("look_away", false) }
        override fun onOwnerWakeAttention(looking: Boolean) {
            ownerWakeGate.observe(looking, SystemClock.elapsedRealtime())
            resumeWakeIfAllowed()
            // Pending checks are removed before re-posting, so only one 250 ms chain runs at a
            // time.
            main.removeCallbacks(attentiveWakeExpiry); if(attentiveWakeAllowed())main.postDelayed(attentiveWakeExpiry,250L)
        }
        override fun onScene(ev: online.telderia.floravivo.senses.SceneClassifier.Event) {
            if(!setupOpen&&!nativeAudioActive&&!guardCaptureLease&&!listenControl.explicitStopped)reactToScene(ev)
        }
        override fun onBody(ev: online.telderia.floravivo.senses.SenseClassifier.Event) {
            if(!setupOpen&&!nativeAudioActive&&!guardCaptureLease&&!listenControl.explicitStopped)reactToBody(ev)
        }
        override fun onPowerChange(charging: Boolean) {
            // Without passive senses, or while audio is held or listening was
            // stopped, only the charging flag is updated.
            if (_ui.value.powerMode.passiveSenses && !nativeAudioActive && !guardCaptureLease && !listenControl.explicitStopped) reactToPowerChange(charging)
            else update { it.copy(charging = charging) }
        }
        override fun onGesture(gesture: Gesture) {
            if(!setupOpen&&!nativeAudioActive&&!guardCaptureLease&&!listenControl.explicitStopped)reactToGesture(gesture)
        }
    }

    init {
        // Runs in viewModelScope, so collection stops when the ViewModel is cleared.
        viewModelScope.launch { hubSessionCollector(OfflineBrainHub, this@FloraViewModel) }
        GuardMediaSession.bind(guardMediaHost)
        voice.ordinaryAudioAllowed={!guardCaptureLease&&!nativeAudioActive}
        UsageLog.install()
        FloraCompanion.bind(this, {
            val s = _ui.value
            // toArgb() gives a signed Int, and the mask keeps it as an unsigned 32-bit value;
            // opaque white is -1 as an Int and becomes 4294967295 (0xFFFFFFFF) after masking.
            FloraCompanion.State(FloraCompanion.wanted(notificationsGranted = true, enabled = personaStore.floatingCompanion, appVisible = onScreen), mode = s.micOpen, busy = s.busy && !s.speaking, speaking = s.speaking, facePack = s.facePack, accent = faceAccent(s.mood, s.personaColor, s.faceColor).toArgb().toLong() and 0xFFFFFFFFL, routeReady = s.mapsTrip, showStop = s.speechReviewText.isNotBlank())
        }, {
            // With a speech review showing, a companion tap returns to Flora instead of starting a
            // new turn.
            if(_ui.value.speechReviewText.isNotBlank()) returnToFlora()
            else { convLog.event("companion","talk deliberate=true");startTurn(rung="tap") }
        }, { stopByTap() }, { returnToFlora() }) { val p=FacePack.entries;setFacePack(p[(_ui.value.facePack.ordinal+1)%p.size]) }
        // Name the provider whose answer is on screen (persists across launch).
        providerOk.getString("_last_answer", null)?.let { name ->
            update { it.copy(answerProvider = name) }
        }
        // Read the ElevenLabs settings at speak time, so changes apply at once.
        voice.elevenConfig = {
            if (brainConfig.elevenVoiceEnabled && brainConfig.elevenKey().isNotBlank() && CloudSpeech.validVoice(brainConfig.elevenVoiceId))
                Triple(brainConfig.elevenKey(), brainConfig.elevenVoiceId, brainConfig.elevenModel) else null
        }
        // Log speech recognition routing.
        voice.onRecognitionEvent={convLog.event("stt_route",it)}
        // Log every playback decision; an ElevenLabs fallback marks its provider down.
        voice.onOutputEvent={ev->convLog.event("speech_output","event="+ev); if(ev=="eleven_fallback")update{it.copy(ttsProviderError=CloudKeyStatus.DOWN)} }
        // Schedule the model catalogue check.
        try { BrainNews.schedule(app) } catch (_: Throwable) { }
        // Check the model catalogue off the main thread.
        if (modelNews.enabled) viewModelScope.launch {
            // The catalogue is fetched on the IO dispatcher; logging and the UI refresh continue
            // on the main dispatcher used by viewModelScope.
            val result=withContext(Dispatchers.IO){modelCatalogResult()}
            convLog.event("model_catalog","background=true success=${result.isSuccess} count=${result.getOrNull()?.size ?: 0}")
            refreshModelNewsUi()
        }
        // Load the ElevenLabs voice list when a key is set.
        if (brainConfig.elevenKey().isNotBlank()) loadElevenVoices { _, _ -> }
        voice.init()
        // The callback is set before prepareOffline below, so a model that finishes loading is
        // reported.
        voice.vosk.onReady = ::onOfflineModelReady
        // The offline model is not prepared while the native live session has audio quarantined.
        if (!online.telderia.floravivo.byok.NativeGptLiveSession.audioQuarantined) voice.prepareOffline()
        // Re-arm pending reminders.
        try { reminders.rearmPending() } catch (e: Exception) {
            // A failed re-arm is logged by exception class only and does not stop the remaining
            // setup.
            android.util.Log.w("FloraReminder", "rearmPending failed: " + e.javaClass.simpleName)
        }
        // Preferences are read per decision, so saved changes take effect at once.
        voice.preferNetworkVoice = personaStore.naturalVoice
        voice.onlineVoiceAllowed = { personaStore.naturalVoice }
        voice.platformRecognizerAllowed = { personaStore.platformRecognizer }
        // No active network or no internet capability yields false; an exception during the check
        // yields true.
        voice.networkAvailable = {
            try {
                val connectivityManager=getApplication<Application>().getSystemService(ConnectivityManager::class.java)
                val cap=connectivityManager?.getNetworkCapabilities(connectivityManager.activeNetwork)
                cap!=null&&cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            } catch(_: Throwable){true}
        }
        // ChatGPT dictation needs both the edition offer and a ChatGPT key; OpenRouter needs only
        // the chat key.
        voice.cloudDictationEnabled = { when(personaStore.dictationProvider){DictationProvider.OFFLINE->false;DictationProvider.CHATGPT->Edition.current.chatGptAndCustomOffered&&brainConfig.hasKey(online.telderia.floravivo.byok.CloudProvider.CHATGPT);DictationProvider.OPENROUTER->brainConfig.hasChatKey()} }
        // Every provider other than OpenRouter is named chatgpt-dictation, including OFFLINE,
        // which the check above already disables.
        voice.cloudDictationEngine = { if(personaStore.dictationProvider==DictationProvider.OPENROUTER)"openrouter-dictation" else "chatgpt-dictation" }
        voice.cloudDictation = { wav, upload -> when(personaStore.dictationProvider){DictationProvider.OFFLINE->null;DictationProvider.CHATGPT->cloudSpeech.transcribe(wav,upload);DictationProvider.OPENROUTER->openRouterDictation.transcribe(wav,upload)} }
        voice.manualVoice = personaStore.ttsVoice
        voice.languageSetting = personaStore.language
        // The callback may come from another thread, so the reply is posted to the main looper.
        voice.onScreenOnlyReply = { lang -> main.post { showScreenOnlyReply(this, lang) } }
        voice.setVoiceProfile(personaProfile.ttsRate, personaProfile.ttsPitch)
        voice.onSpeakStart = {
            if(_ui.value.micOpen)convLog.event("mic_close", "reason=flora_speaking")
            update { speakStartedState(this, it) }
        }
        voice.onSpeakRange = { start, end ->
            val coords = Caption.clampRange(voice.lastSpokenText, start, end)
            update { speakRangeState(this, coords, it) }
        }
        voice.onSpeakDone = {
            pendingMood = null
            update { speakDoneState(this, it) }
            val act = stoppableWork.completedSpeech()
            main.post { runAfterSpeech(this, act) }
            // In conversation mode or a hands session, listen again shortly
            // after speaking; otherwise resume wake listening unless a media
            // hand-off is active.
            if ((_ui.value.conversationMode && conversationActive) || handsSessionActive()) {
                // Waits 700 ms after speech ends before listening again.
                main.postDelayed({ listenAgainAfterSpeech(this) }, 700)
            } else if(!mediaHandoffActive) resumeWakeIfAllowed()
        }
        // Playback failed: drop deferred work, end the conversation and hands
        // session, and resume wake listening.
        voice.onSpeakFailed = {
            pendingMood = null
            stoppableWork.clearDeferred(); conversationActive = false;endHandsSession("phone_tts_failed")
            update(::speakFailedState)
            resumeWakeIfAllowed()
        }
        bindServiceReactions()
        // React to what the shared perception service senses.
        viewModelScope.launch {
            PerceptionState.snapshot.collect { snapshot -> reactToSnapshot(snapshot) }
        }
        // Once a minute, after a first minute: model news and the proactive opener.
        viewModelScope.launch {
            // The first tick comes only after 60 seconds; a failure in one tick is logged and the
            // loop keeps running until viewModelScope is cancelled.
            while (true) {
                delay(60_000L)
                try {
                    // Model news is tried before the proactive opener in each tick.
                    maybeSpeakModelNews()
                    maybeSpeakProactiveOpener()
                } catch (e: Exception) {
                    Log.w("FloraProactive", "tick failed: " + e.javaClass.simpleName)
                }
            }
        }
        wake.onWake={onWakeDetected()}
        wake.onWakeCancelled={resumeWakeIfAllowed()}
        wake.ownerAttention={attentiveWakeAllowed()}
        wake.onHeard={text,confidence,accepted->convLog.event("wake_candidate","engine=${wake.engine} text=\"$text\" conf=${"%.2f".format(confidence)} accepted=$accepted")}
        // wake_on is saved as false, so wake stays off on later launches.
        wake.onUnavailable={reason->
            wakeUnavailable=true
            wakePrefs.edit().putBoolean("wake_on",false).apply()
            update{wakeUnavailableState(reason,it)}
        }
    }

    /**
     * These are created only after the init block above has finished.
     */
    private var unlockGate: DeviceUnlockGate = AndroidDeviceUnlockGate(getApplication<Application>())
    private var phoneData: PhoneDataController = PhoneDataAccess.controller(getApplication<Application>(), unlockGate)
    private val phoneDataTexts = ArrayDeque<String>()
    private val lockWatcher = LockWatcher(getApplication<Application>()) { onDeviceLocked() }

    init {
        // Starts only once lockWatcher exists, because init blocks run in declaration order.
        lockWatcher.start()
        // This is a single shared hook, so the most recently built ViewModel replaces it; each
        // result is handed to viewModelScope.
        PhoneDataAccess.onResult = { kind, ok ->
            viewModelScope.launch { phoneDataResult(kind, ok) }
        }
    }
}
