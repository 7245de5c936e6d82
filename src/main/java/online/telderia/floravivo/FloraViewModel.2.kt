package online.telderia.floravivo

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import androidx.lifecycle.AndroidViewModel
import java.net.DatagramSocket
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import online.telderia.floravivo.assistant.AssistantContextSummary
import online.telderia.floravivo.byok.BrainConfigStore
import online.telderia.floravivo.byok.CloudProvider
import online.telderia.floravivo.byok.DirectBrain
import online.telderia.floravivo.byok.HubBrain
import online.telderia.floravivo.byok.NativeRealtimeSession
import online.telderia.floravivo.byok.OpenRouterDictation
import online.telderia.floravivo.byok.SubscriptionDictation
import online.telderia.floravivo.camera.CameraStore
import online.telderia.floravivo.memory.LocalMemoryStore
import online.telderia.floravivo.memory.MemorySettings
import online.telderia.floravivo.navigation.MapsTripSession
import online.telderia.floravivo.pantry.PantryStore
import online.telderia.floravivo.phonedata.DeviceUnlockGate
import online.telderia.floravivo.phonedata.LockWatcher
import online.telderia.floravivo.phonedata.PhoneDataController

class FloraViewModel(application: Application) : AndroidViewModel(application) {

    private companion object {
        const val ABSENCE_MS = 2_500L
        const val ADAPT_MIN_GAP_MS = 60_000L
        const val ADAPT_STREAK = 5
        const val AUTO_ENROL_ATTEMPTS = 12
        const val AUTO_ENROL_GAP_MS = 250L
        const val AUTO_ENROL_TARGET = 4
        const val BATTERY_DIM = 0.82f
        const val CONV_REOPEN_GUARD_MS = 700L
        const val DARK_DIM = 0.8f
        const val DISCLOSURE_LINE =
            "Before I can do that, please read how it works on my screen, then tap Allow or Not now."
        const val FACE_DIM_FLOOR = 0.6f
        /**
         * 13 × 60,000 = 780,000 ms. Like every duration here, it is in milliseconds.
         */
        const val GREET_COOLDOWN_MS = 13 * 60_000L // 13 min
        /**
         * 150,000 ms is 2.5 minutes, sixty times ABSENCE_MS.
         */
        const val GREET_REARM_ABSENCE_MS = 150_000L
        const val HANDS_SESSION_MS = 45_000L
        const val HISTORY_MAX = 200
        const val KEY_WAKE_ON = "wake_on"
        const val LAST_ANSWER_KEY = "_last_answer"
        /**
         * 5 × 60,000 = 300,000 ms.
         */
        const val LIGHT_SPEAK_GAP_MS = 5 * 60_000L // 5 min
        const val LIVENESS_WINDOW_MAX = 32
        /**
         * 5 × 1024 × 1024 = 5,242,880 bytes.
         */
        const val MAX_MEMORY_IMPORT_BYTES = 5_242_880 // 5 MiB
        const val MEMORY_CONFIRM_LINE = "Got it — I'll remember that."
        const val MEM_TEST_EXPORT = "flora_memory_test_export.json"
        const val OFFLINE_TEST_WAV = "test_quick_brown_fox.wav"
        const val OWNER_LIVE_WINDOW_MS = 5_000L
        /**
         * 120,000 ms is 24 times OWNER_LIVE_WINDOW_MS.
         */
        const val OWNER_PRESENT_WINDOW_MS = 120_000L
        const val PENDING_TAP_MS = 60_000L
        const val PERSON_ENROL_ATTEMPTS = 8
        const val PERSON_ENROL_COUNTDOWN_MS = 1_500L
        const val PERSON_ENROL_GAP_MS = 500L
        const val PROACTIVE_TICK_MS = 60_000L
        const val SENSE_SPEAK_GAP_MS = 25_000L
        const val SHAKE_EXPRESSION_MS = 900L
        const val TAG_OFFLINE = "FloraOfflineStt"

        /**
         * Fixed zone, so times computed with it ignore the device's own zone setting.
         * TimeZone.getTimeZone returns GMT for an ID it does not recognise.
         */
        val SAST_ZONE: TimeZone = TimeZone.getTimeZone("Africa/Johannesburg")
        val DARK_LINES = listOf("Getting dark in here.", "Ooh, lights are low.", "Cosy and dim now.")
        val PICKUP_LINES = listOf("Oh, hello there.", "Hey — picked me up?", "Mmm, hello.", "There you are.")
        val PLUG_IN_LINES = listOf("Ah, topping up. Thanks.", "Mmm, that's better — plugged in.", "On the charger. Nice.")
        val UNPLUG_LINES = listOf("Okay, on battery now.", "Unplugged — I'm good for a while.")
        val SHAKE_LINES = listOf("Whoa — easy!", "Hey, gentle!", "Ooh, dizzy.", "Okay okay, I'm awake!")
    }

    @Volatile private var boundReactionService: PerceptionService? = null
    internal var chatGptSignInJob: Job? = null
    @Volatile private var conversationActive = false
    private var currentAssistantContext: AssistantContextSummary? = null
    private var currentAssistantContextAt = 0L
    @Volatile private var currentPersonName: String? = null
    @Volatile private var debugGazeHoldUntil = 0L
    private var enrolJob: Job? = null
    private var enrolPreviewAttached = false
    private var finishingGptLive: LiveAudioHandle? = null
    private var gptCaptionDraft: LiveCaptionDraft? = null
    private var gptUsageOwner: LiveAudioHandle? = null
    @Volatile private var guardCaptureLease = false
    @Volatile private var handsSessionUntil = 0L
    private var lastFloraReplyAt = 0L
    private var lastIdentityCheckOwner: Boolean? = null
    internal var listenGeneration = 0L
    private var liveOrdinaryDispatch = false
    private var liveReviewSerial = 0L
    private var mapsTripJob: Job? = null
    @Volatile private var mediaHandoffActive = false
    internal var memoryClearJob: Job? = null
    @Volatile internal var memoryClearing = false
    @Volatile private var memoryFactsShown = false
    @Volatile private var nativeAudioClosing = false
    private var nativeDecoderReleaseUnsafe = false
    @Volatile private var nativeGptLive: LiveAudioHandle? = null
    @Volatile private var nativeRealtime: NativeRealtimeSession? = null
    @Volatile internal var networkSocket: DatagramSocket? = null
    @Volatile private var onScreen = false
    private var ordinaryCameraJob: Job? = null
    private var ownerNameResumeAfter = 0L
    @Volatile internal var ownerSeenAt = 0L
    @Volatile private var pendingMood: Mood? = null
    @Volatile private var pendingTap: PendingTap? = null
    private var proactiveNameJob: Job? = null
    @Volatile private var proactiveWindowOverrideUntil = 0L
    @Volatile private var restingNow = false
    private var routingLiveTranscript = false
    private var screenReadJob: Job? = null
    @Volatile private var setupOpen = false
    private var sharedAssistantContext: AssistantContextSummary? = null
    private var sharedAssistantContextAt = 0L
    @Volatile internal var turnJob: Job? = null
    private var wakeUnavailable = false
    private val store: PairingStore
    internal val hub: HubClient
    internal val brainConfig: BrainConfigStore
    private val hubBrain: HubBrain
    internal val directBrain: DirectBrain
    /**
     * ConcurrentHashMap rejects null keys and values, so a provider without a status has to be
     * absent from the map rather than mapped to null.
     */
    internal val providerStatus = ConcurrentHashMap<String, String>()
    private val providerTestGates: Map<CloudProvider, VoiceKeyLoadGate>
    private val providerOk: SharedPreferences
    internal val memory: LocalMemoryStore
    private val memorySettings: MemorySettings
    internal val voice: Voice
    private val cloudSpeech: SubscriptionDictation
    private val openRouterDictation: OpenRouterDictation
    private val guardMediaHost: GuardMediaHost
    private val personaStore: PersonaStore
    private val powerModeStore: PowerModeStore
    private val proactiveStore: ProactiveStore
    internal val modelNews: BrainNews
    internal val elevenCatalog: CloudSpeech
    internal val elevenLoads: VoiceKeyLoadGate
    internal val convLog: ConvLog
    internal val mediaCache: MediaCache
    private val cameraStore: CameraStore
    private val pantryStore: PantryStore
    private val reminders: ReminderScheduler
    private val displayGen = AtomicInteger()
    private val displayFetches: DisplayFetches
    internal val canvasGen = AtomicInteger()
    internal val stoppableWork: StoppableWork
    private val mapsTripSession: MapsTripSession
    internal val ordinaryCameraRequests: OrdinaryCameraRequests
    private val wake: WakeListener
    @Volatile private var lastSenseSpokeAt = 0L
    @Volatile private var lastLookFireAt = 0L
    @Volatile private var lastLightSpokeAt = 0L
    @Volatile private var personaProfile: PersonaProfile
    /**
     * Internal, so code in this module can publish new state. ui is the read-only view of the same
     * flow for callers outside the module.
     */
    internal val _ui: MutableStateFlow<FloraUiState>
    val ui: StateFlow<FloraUiState>
    private val main: Handler
    internal val memoryEpoch = AtomicLong()
    internal val autoMemoryEpoch = AtomicLong()
    /**
     * Concurrent key sets let jobs be added and removed from different threads without extra
     * locking. The Boolean value type is fixed by newKeySet and carries no meaning of its own.
     */
    private val autoMemoryJobs: ConcurrentHashMap.KeySetView<Job, Boolean> = ConcurrentHashMap.newKeySet()
    private val memoryJobs: ConcurrentHashMap.KeySetView<Job, Boolean> = ConcurrentHashMap.newKeySet()
    private val factsEpoch = AtomicLong()
    private val turnSeq = AtomicLong()
    internal val enrolling = AtomicBoolean()
    @Volatile private var lastUserTurnAt = 0L
    @Volatile private var lastOpenerAt = 0L
    /**
     * Lazy, so the preferences file is opened on first use rather than while the view model is
     * built. The default lazy mode is synchronized, so threads racing on the first read get the
     * same instance.
     */
    private val wakePrefs: SharedPreferences by lazy {
        getApplication<Application>().getSharedPreferences("flora_wake", Context.MODE_PRIVATE)
    }
    private val listenControl: ListenControl
    private val ownerWakeGate: OwnerWakeGate
    private val attentiveWakeExpiry: Runnable
    private val serviceReactions: PerceptionService.Reactions
    private var unlockGate: DeviceUnlockGate
    internal var phoneData: PhoneDataController
    /**
     * This is Kotlin's ArrayDeque, not java.util's, and it is not synchronized, so use from more
     * than one thread needs outside coordination.
     */
    private val phoneDataTexts = ArrayDeque<String>()
    private val lockWatcher: LockWatcher
}
