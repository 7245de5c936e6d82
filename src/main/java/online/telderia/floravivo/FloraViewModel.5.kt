package online.telderia.floravivo

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import online.telderia.floravivo.face.FaceRecognizer
import online.telderia.floravivo.face.FaceVision
import online.telderia.floravivo.hands.FloraHands
import online.telderia.floravivo.hands.ServiceKind
import online.telderia.floravivo.navigation.MapsDirections
import online.telderia.floravivo.navigation.MapsTripSession
import online.telderia.floravivo.navigation.NavigationRequest
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class FloraViewModel(
    application: Application,
) : AndroidViewModel(application) {

    /** Monotonic ids for conversation turns. */
    private val turnSeq = AtomicLong(0)

    private val mapsTripSession: MapsTripSession

    private var mapsTripJob: Job? = null
    private var lastFloraReplyAt = 0L

    /** Tracks ordinary-camera requests so stale ones can be invalidated. */
    private val ordinaryCameraRequests: OrdinaryCameraRequests
    private val _ui: MutableStateFlow<FloraUiState>
    private val ui: StateFlow<FloraUiState>

    private val canvasGen: AtomicInteger
    private var ordinaryCameraJob: Job? = null
    private var screenReadJob: Job? = null

    @Volatile
    private var turnJob: Job? = null

    private fun startMapsTrip(track: Boolean): Boolean {
        // Only one poller runs at a time; any earlier trip is stopped before a new token is
        // issued.
        stopMapsTrip()
        val service = FloraHands.instance ?: return false
        if (!mapsTripAllowed(service)) return false
        val token = mapsTripSession.start(SystemClock.elapsedRealtime(), track)
        update { it.copy(mapsTrip = mapsTripSession.card(SystemClock.elapsedRealtime(), true)) }
        // Poll Maps every two seconds while this trip still owns the session.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            val self = coroutineContext[Job]
            try {
                // The loop ends when the token is no longer owned, for example after expiry, a
                // newer start, or loss of permission.
                while (mapsTripSession.owns(token, SystemClock.elapsedRealtime(), mapsTripAllowed(service))) {
                    ensureActive()
                    val now = SystemClock.elapsedRealtime()
                    val reading = runCatching {
                        service.readMapsTrip(now) { mapsTripAllowed(service) }
                    }.getOrNull()
                    val allowed = mapsTripAllowed(service)
                    val inMaps = allowed &&
                        runCatching { service.activePackage() }.getOrNull() == "com.google.android.apps.maps"
                    val readAt = SystemClock.elapsedRealtime()
                    // runCatching above also swallows CancellationException, so cancellation is
                    // re-checked here before the session is touched.
                    ensureActive()
                    // A reading counts only while Maps is the active package; otherwise null is
                    // passed. The loop ends once the session rejects this token.
                    if (!mapsTripSession.accept(token, if (inMaps) reading else null, readAt, mapsTripAllowed(service))) {
                        break
                    }
                    update { it.copy(mapsTrip = mapsTripSession.card(readAt, mapsTripAllowed(service))) }
                    delay(2000L)
                }
            } finally {
                // Only the job that is still current tears the trip down, so a replaced poller
                // never stops the trip that superseded it.
                if (mapsTripJob === self) stopMapsTrip()
            }
        }
        mapsTripJob = job
        job.start()
        return true
    }

    private fun handleNavigation(text: String): Boolean {
        val command = NavigationRequest.parse(text) ?: return false
        if (command is NavigationRequest.Command.StopTrip) {
            stopMapsTrip()
            update { it.copy(draft = "", heard = "", composing = false) }
            speakLine("Trip card cleared.", Mood.IDLE, localOnly = true)
            return true
        }

        // Returns true so the text counts as handled even when media can't be prepared.
        if (!prepareOrdinaryMedia("navigation")) return true
        clearPendingTap()
        endHandsSession("navigation")
        stopSpeakingNow()
        update { it.copy(draft = "", heard = "", composing = false) }
        val application = getApplication<Application>()
        val message = when (command) {
            is NavigationRequest.Command.Directions -> {
                stopMapsTrip()
                if (MapsDirections.open(application, command.destination)) {
                    "Opening directions in Maps. Ask me to look at Maps or track this trip if you want a local trip card."
                } else {
                    "I couldn't open Maps directions on this phone."
                }
            }

            NavigationRequest.Command.InspectMaps,
            NavigationRequest.Command.TrackTrip,
            -> {
                val tracking = command is NavigationRequest.Command.TrackTrip
                val started = startMapsTrip(tracking)
                when {
                    started && tracking ->
                        "I'll check Maps locally for up to twelve hours. Waiting for verified route details; stop tracking my trip clears the card."
                    started ->
                        "I'll check Maps locally for one minute. Waiting for verified route details."
                    // offerDisclosure runs only when the service is absent and not enabled in
                    // settings.
                    FloraHands.instance == null && !FloraHands.enabledInSettings(application) &&
                        offerDisclosure(ServiceKind.HANDS) ->
                        "Before I can do that, please read how it works on my screen, then tap Allow or Not now."
                    else ->
                        "Unlock the phone, start Flora Hands in accessibility settings, and keep power mode above Off to read Maps locally."
                }
            }

            // StopTrip already returned above; this branch keeps the when exhaustive.
            NavigationRequest.Command.StopTrip -> "Trip card cleared."
        }
        speakLine(message, Mood.IDLE, localOnly = true)
        return true
    }

    /** Cancels the running screen read and, if it held the turn, returns Flora to idle. */
    private fun cancelScreenRead() {
        val job = screenReadJob ?: return
        screenReadJob = null
        // Captured before the turn is cleared and the job cancelled, because both change what this
        // check would see.
        val wasActive = job.isActive && turnJob === job
        if (turnJob === job) turnJob = null
        job.cancel()
        if (wasActive) update { it.copy(mood = Mood.IDLE, status = idleStatus(it), busy = false) }
    }

    /** Invalidates pending ordinary-camera requests and releases the turn if the camera job held it. */
    private fun invalidateOrdinaryCamera() {
        val activeJob = ordinaryCameraJob
        // Evaluated before invalidation, so the turn is released only if the camera job held it at
        // that moment.
        val active = activeJob?.isActive == true && turnJob === activeJob
        ordinaryCameraRequests.invalidate()
        if (active) {
            turnJob = null
            update { it.copy(mood = Mood.IDLE, status = idleStatus(it), busy = false, cameraFrame = null) }
        }
    }

    /**
     * Re-read on each access; null when no PerceptionService is current.
     */
    private val recognizer: FaceRecognizer?
        get() = online.telderia.floravivo.PerceptionService.current()?.recognizerRef()
    private val vision: FaceVision?
        get() = online.telderia.floravivo.PerceptionService.current()?.visionRef()

    /** UI state for the screen to observe. */
    fun getUi(): StateFlow<FloraUiState> = ui

    private fun pushUser(text: String) {
        // Bumped even for blank input, so any user push invalidates the current canvas generation.
        canvasGen.incrementAndGet()
        val s = text.trim(); if (s.isEmpty()) return
        val turn = Turn(turnSeq.incrementAndGet(), Turn.Role.USER, s)
        // History keeps only the newest 200 turns.
        update { it.copy(history = (it.history + turn).takeLast(200)) }
    }

    internal fun pushFlora(text: String, localOnly: Boolean = false) {
        val s = text.trim(); if (s.isEmpty()) return
        // Set only for non-blank replies.
        lastFloraReplyAt = SystemClock.elapsedRealtime()
        val turn = Turn(turnSeq.incrementAndGet(), Turn.Role.FLORA, s, localOnly)
        update { it.copy(history = (it.history + turn).takeLast(200)) }
    }

    private fun conversationLines(): List<ConversationContext.Line> =
        _ui.value.history.map { ConversationContext.Line(it.role == Turn.Role.FLORA, it.text, it.localOnly) }
}
