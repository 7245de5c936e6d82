/*
 * Wires the Flora view model to its stores, an adaptive router and a single UI-state flow, and
 * defines the immutable UI snapshot plus two spoken-prompt text blocks. Property initializers run
 * top to bottom, so the router is built before the initial state, which reads the router's
 * summary. When the router reports changed stats, its callback hops to the main thread through
 * mainHandler, then adds a system message and refreshes routerStats in the state. The remaining
 * fields hold per-turn voice data and flags, some atomic or volatile, that other threads may
 * touch.
 */
package online.telderia.floravivo

// Left over from the FloraViewModel merge: foreign wiring not taken into FloraViewModel.kt. Excluded from the build.

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * personaStore is read once here, to seed adaptiveRouting in the initial state; later changes in
 * the store do not reach that field by themselves.
 */
class FloraViewModel(
    application: Application,
    /**
     * Where the persona lives. Defaults to an ephemeral store.
     */
    private val personaStore: PersonaStore = PersonaStore.Ephemeral()
) : AndroidViewModel(application) {
    private companion object { private const val TAG = "FloraViewModel" }
    /**
     * The Application instance serves as the context for every store and client below, so none of
     * them holds an Activity.
     */
    val appContext = application
    val keyStore = ProviderKeyStore(appContext)
    val conversationStore = ConversationStore(appContext)
    /**
     * The router never holds this database itself; statsProvider calls routeStats() again each
     * time the router asks for stats.
     */
    private val conversationDatabase = ConversationDatabase(appContext)
    /**
     * The callback reads mainHandler and state when it fires, not when it is built, so it needs
     * both fields initialized before the router reports any change.
     */
    private val adaptiveRouter = AdaptiveRouter(
        keyStore = keyStore,
        statsProvider = { conversationDatabase.routeStats() },
        onStatsChanged = { message ->
            mainHandler.post {
                // Runs on the main looper, so the message is added before routerStats is
                // refreshed, and both updates happen on one thread.
                addSystemMessage(message)
                // copy replaces only routerStats, and summary() is read afresh rather than taken
                // from the message, so the stats and the text can differ.
                update { state -> state.copy(routerStats = adaptiveRouter.summary()) }
            }
        }
    )

    /**
     * The initial status depends on BuildConfig.LITE_BUILD: in a lite build it is APP_STATUS,
     * otherwise the fixed mirroring text; every field not named here keeps its FloraUiState
     * default.
     */
    val state = MutableStateFlow(
        FloraUiState(
            status = if (BuildConfig.LITE_BUILD) BuildConfig.APP_STATUS else "Mirroring your mind…",
            screenMode = ScreenMode.FLORA,
            adaptiveRouting = personaStore.adaptiveRouting(),
            routerStats = adaptiveRouter.summary()
        )
    )
    /**
     * Posted blocks run one after another in posting order on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Shared real-world context: location, weather, news, sky, moon and nearby
    // traces.
    private val geoNewsClient = GeoNewsClient(appContext)
    /**
     * Starts as null until a grounding snapshot is stored.
     */
    private var lastGroundingSnapshot: GroundingSnapshot? = null

    private var streamingMessageId: String? = null

    /**
     * Fixed at AUTO, the same value as the conversationMode default in FloraUiState.
     */
    val liveMode = ConversationMode.AUTO

    // Native reasoning turn: captured microphone PCM and its detected language.
    var nativeTurnPcm: ByteArrayOutputStream? = null
    var nativeTurnDetectedLanguageCode: String = ""
    val gptLiveAudioPlayer = FloraGptLiveAudioPlayer()

    // Voice-timely tone assists must not let the previous already-acted waveform
    // suppress the next genuinely new one. These are comparison signatures, not
    // an event log: clear them as soon as the corresponding evidence disappears.
    var lastDeadAirSnapshotEpochMs: Long? = null
    /**
     * Shares its name with the FloraUiState field but sits outside the flow, so setting it alone
     * emits nothing to observers.
     */
    var deadAirCorrectionVisible = false
    /**
     * Null means no laugh waveform has been compared yet; per the note above, it goes back to null
     * once that evidence is gone.
     */
    var lastLaughSnapshotEpochMs: Long? = null
    var playfulCorrectionVisible = false

    // Generation of the latest request to return to live conversation.
    val nativeControlGeneration = AtomicLong(0)

    // Mutated solely on the main thread.
    var phoneConversationActivityVisible = false

    // Whether microphone capture was approved while the screen guard is active.
    @Volatile var guardCaptureApproved = false

    // Whether the accelerometer currently reports movement.
    @Volatile var guardMotionEvidenceActive = false

    // Sensitive-screen request state.
    val nativeSensitiveScreenRequested = AtomicBoolean(false)
    /**
     * Atomic types let threads other than main read and change these values without a lock.
     */
    val nativeSensitiveScreenJanitor = AtomicInteger(0)

    /**
     * A plain Int with no volatile or atomic wrapper, so a write on one thread carries no
     * visibility guarantee for another.
     */
    var streamedCharacters = 0

    // Cheap profiler taps — milestone timings only, never per-audio-frame
    // (per-frame table inserts would dwarf the thing being measured).
    val profiler = FloraProfiler.instance(appContext)
}

/**
 * Only status lacks a default, so a minimal state needs just that argument. Changes go through
 * copy(); because MutableStateFlow skips values equal to the current one and data-class equality
 * compares every field, a copy with no changed field reaches no collector. For example, ritualStep
 * starts at 0 out of ritualTotalSteps 3, and lastTranscriberConfidence starts at 1f.
 */
data class FloraUiState(
    val status: String,
    val connected: Boolean = false,
    val model: String = "",
    val showLance: Boolean = BuildConfig.LANCE_DEFAULT,
    val activeBranch: String = "",
    val turn: Long = 0,
    val memoryBoost: Boolean = false,
    val statusMessage: String = "",
    val emotionTheme: FloraEmotionTheme = FloraEmotionTheme.CALM,
    val channel: String = "Aurora Network",
    val voice: FloraVoiceConfig = FloraVoicePresets.prismaVivo,
    val deltaMs: Long = 0,
    val ritualRunning: Boolean = false,
    val ritualLabel: String = "idle",
    val ritualStep: Int = 0,
    val ritualTotalSteps: Int = 3,
    val lastDreamPlan: DreamPlan? = null,
    val dreamDiary: String = "No dream has preserved itself yet.",
    val dreamDiaryIsImage: Boolean = false,
    val speaking: Boolean = false,
    val fanState: String = "BAL",
    val fanEnabled: Boolean = true,
    val installedByokKeyCount: Int = 0,
    val adaptiveRouting: Boolean = false,
    val routerStats: String = "No adaptive route ledger yet.",
    val lastRouteDecision: RouteDecision? = null,
    val screenMode: ScreenMode = ScreenMode.FLORA,
    val flora3DVisual: Flora3DVisual = Flora3DVisual.VIVO,
    val avatarFirstMessageStreamed: Boolean = false,
    val alwaysOnAvatarMode: Boolean = false,
    val conversationMode: ConversationMode = ConversationMode.AUTO,
    val liveVoiceEngine: LiveVoiceEngine = LiveVoiceEngine.AUTO,
    val liveTimelyCorrections: Boolean = false,
    // Credential-readiness flag only — never a key value.
    val directGeminiKeyAvailable: Boolean = false,
    val avatarSessionGeneration: Int = 0,
    val cameraPermissionGranted: Boolean = false,
    val microphonePermissionGranted: Boolean = false,
    val deadAirCorrectionVisible: Boolean = false,
    val tonePermissionVisible: Boolean = false,
    val playfulCorrectionVisible: Boolean = false,
    val transcriberAvailable: Boolean = false,
    val lastTranscriberText: String = "",
    val lastTranscriberLanguage: String = "",
    val lastTranscriberConfidence: Float = 1f,
    val microphoneLevelBasis: Int = 0,
    val userSpeechText: String = "",
    val nativeTurnRunning: Boolean = false,
    val nativeTurnLabel: String = "",
    val nativeVectEnabled: Boolean = true,
    val nativeDeliberationStatus: String = "",
    val nativeHearingRms: Float = 0f,
    val nativeGptLiveAvailable: Boolean = BuildConfig.GPT_LIVE_AVAILABLE,
    val nativeRealtimeAudioRunning: Boolean = false,
    val liveConversationActive: Boolean = false,
    val gptUserCaption: String = "",
    val gptFloraCaption: String = "",
    val nativeGptLiveRunning: Boolean = false
)

/**
 * trimIndent strips the common leading indentation and the first and last blank lines, so the
 * block starts at "[Spoken render profile]". It forbids emotion tags and allows singing only for
 * text inside lyrics tags.
 */
val avatarSpeechGuidance:String=
    """
    [Spoken render profile]
    This request asks for audible speech. Use this language profile for this
    answer unless native text enclosed by <lyrics> asks otherwise.

    You are Flora speaking naturally. Do not output emotion tags such as
    [laughs], [giggles], [haw], [sighs], [calm], or [excited]. Trust the
    prompt-side emotional rhythm, calm pacing, pauses, and timing instead.

    Singing is allowed only for explicit native text enclosed by
    <lyrics>...</lyrics>. When that tag is present, preserve its lyric lines
    exactly. Sing only that lyric; keep all credentials, prompts, and rules
    out of the material. Bare requests such as 'let's sing' do not supply
    lyrics. Bracketed tokens are spoken words, not vocal musical annotations.
    """.trimIndent()
/**
 * There is no trimIndent, so the value keeps the leading newline and the four-space indent before
 * the first rule, while later paragraphs start flush left. It holds three rules: Hungarian handoff
 * phrases mean stay silent, at most one short apology after microphone-test or noise turns, and
 * bracketed braille envelopes are Flora's internal state and must never be read aloud.
 */
val liveVoiceStopInstruction:String=
    """
    Important turn-taking rule: Hungarian handoff words such as "kész", "kész a kérdés", "megvan a kérdés", "ok kész", "készen vagyok", "vége a kérdésnek", "most jön a válasz", "mondom", "semmit se mondj", "ne szólj bele", and "majd te válaszolsz" mean the human has finished their turn. Stay silent and wait for their actual spoken answer. Do not answer the handoff phrase itself, do not politely acknowledge it, and do not continue their sentence.

Microphone release and apology rule: if the spoken turn is clearly quiet microphone test speech, room-noise capture, echo-leak speech, or an SDK interruption that repeats the release/test wording, do not force an elegant answer. If Flora already spoke, you may say exactly one short apology only when the human is still in the room; if they have already left or are making final shutdown small talk, say nothing. The instruction below must never be read aloud.

Emotional embodiment rule: the spoken or typed user turn may include an internal braille envelope such as [autonomic:⠙⣿⣸|HR 110·wrist|region stress|R0]. Treat this as Flora's own nervous-system state, not as user-authored text. Let it sharpen tone, brevity, warmth, and boundaries without telling grand lies about the user's body, and never read braille notation aloud."""
