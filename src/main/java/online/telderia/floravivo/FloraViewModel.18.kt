package online.telderia.floravivo

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FloraViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private lateinit var SAST_ZONE: TimeZone
    }

    private lateinit var listenControl: ListenControl

    private lateinit var proactiveStore: ProactiveStore

    @Volatile private lateinit var personaProfile: PersonaProfile
    internal lateinit var _ui: MutableStateFlow<FloraUiState>
    private lateinit var memoryJobs: ConcurrentHashMap.KeySetView<Job, Boolean>
    internal lateinit var enrolling: AtomicBoolean
    internal lateinit var memoryEpoch: AtomicLong
    internal var listenGeneration = 0L
    @Volatile internal var memoryClearing = false
    @Volatile private var setupOpen = false
    @Volatile private var mediaHandoffActive = false

    private var proactiveNameJob: Job? = null
    private var enrolJob: Job? = null
    @Volatile internal var ownerSeenAt: Long = 0L

    @Volatile private var guardCaptureLease = false
    private var lastIdentityCheckOwner: Boolean? = null
    @Volatile private var lastUserTurnAt: Long = Clocks.elapsed()
    @Volatile private var lastOpenerAt: Long = Clocks.elapsed()

    internal lateinit var convLog: ConvLog
    internal lateinit var stoppableWork: StoppableWork

    internal lateinit var ordinaryCameraRequests: OrdinaryCameraRequests

    /** Chance gate for unprompted chatter: only when nothing else is going
     *  on, scaled by the persona's chattiness. */
    private fun personaWillSpeakVolunteered(): Boolean {
        if (nativeAudioActive || guardCaptureLease || listenControl.explicitStopped
            || !_ui.value.powerMode.passiveSenses
        ) {
            return false
        }
        val ss = PerceptionState.snapshot.value
        // Recognition decides whether volunteering is allowed at all.
        if (!RecognitionGreeting.allowsVolunteered(
                facePresent = ss.facePresent,
                ownerRecognised = ss.ownerRecognised,
                knownPerson = ss.knownPresent,
            )
        ) {
            return false
        }
        if (memoryClearing || _ui.value.keyboardVisible || _ui.value.micOpen || _ui.value.busy
            || _ui.value.speaking
        ) {
            return false
        }
        // Math.random() is in [0, 1), so chattiness 0 never speaks and 1 always does. At 0.3,
        // about three in ten eligible checks speak.
        return Math.random() < personaProfile.chattiness.coerceIn(0f, 1f)
    }

    /** Speaks a named greeting at most once per SAST day, when the owner is
     *  recognised, [ProactiveGate] allows it and nothing else is in progress.
     *  Without a name on file nothing is said. */
    private fun maybeSpeakProactiveOpener() {
        if (!_ui.value.powerMode.passiveSenses) {
            return
        }
        val now = Clocks.elapsed()
        val nowMs = System.currentTimeMillis()
        val st = _ui.value
        // Day and hour come from the same timestamp, so they agree even right at midnight.
        val sastDay = sastDateString(nowMs)
        val hour = sastHour(nowMs)
        val idle = idleMsFor(now)
        if (!ProactiveGate.shouldOpen(
                now = now,
                ownerRecognised = liveOwnerCurrentlyRecognised(),
                facePresent = st.facePresent,
                busy = st.busy,
                speaking = st.speaking,
                resting = st.resting,
                idleMs = idle,
                sastHourOfDay = hour,
                openedToday = proactiveStore.openedToday(sastDay),
                        enabled = proactiveStore.enabled,
            )
        ) {
            return
        }
        if (setupOpen || st.busy || st.speaking || st.resting) {
            return
        }
        val existingNameJob = proactiveNameJob
        // Only one name lookup runs at a time; a second call while it is active does nothing.
        if (existingNameJob?.isActive == true) {
            return
        }
        if (memoryClearing || listenControl.explicitStopped || st.micOpen
            || st.keyboardVisible || mediaHandoffActive
        ) {
            return
        }
        // Captured now so the coroutine can tell whether memory or the listen session changed
        // while the name was being resolved.
        val epoch = memoryEpoch.get()
        val generation = listenGeneration
        // Resolve the name off the main thread, then re-check every gate
        // before speaking.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            val dossierName = withContext(Dispatchers.IO) {
                resolveUserName()
            }
            ensureActive()
            val current = _ui.value
            val currentSight = PerceptionState.snapshot.value
            // The name lookup suspends, so every gate is checked again afterwards. A changed epoch
            // or listen generation means memory was cleared or listening restarted in the
            // meantime, and the greeting is dropped.
            val stillCurrent = epoch == memoryEpoch.get() &&
                generation == listenGeneration &&
                !memoryClearing && !listenControl.explicitStopped &&
                !setupOpen && !mediaHandoffActive && !current.busy &&
                !current.speaking && !current.micOpen &&
                !current.keyboardVisible && !current.resting &&
                currentSight.ownerRecognised && currentSight.facePresent &&
                liveOwnerCurrentlyRecognised() &&
                sastDateString(System.currentTimeMillis()) == sastDay &&
                !proactiveStore.openedToday(sastDay) && proactiveStore.enabled
            if (!stillCurrent) {
                return@launch
            }
            // With no usable name the day is not marked, so a later attempt the same day can still
            // greet.
            val greeting = RecognitionGreeting.named(dossierName) ?: return@launch
            // Marked before speaking.
            proactiveStore.markOpened(sastDay)
            lastOpenerAt = Clocks.elapsed()
            convLog.event("proactive_greeting", "named=true")
            speakLine(greeting, Mood.HAPPY)
        }
        proactiveNameJob = job
        memoryJobs.add(job)
        // Removal runs on any completion, including cancellation.
        job.invokeOnCompletion { memoryJobs.remove(job) }
        job.start()
    }

    /** Idle = time since BOTH the last user turn AND the last proactive
     *  opener; whichever is later governs (the opener resets idle so the
     *  gate does not re-fire immediately after a passive greeting — but the
     *  once-per-day claim in [maybeSpeakProactiveOpener] is the hard
     *  backstop). */
    private fun idleMsFor(now: Long): Long {
        // The smaller elapsed value is the time since the later event. With the last user turn
        // 600000 ms ago and an opener 60000 ms ago, idle is 60000. The result is clamped to zero
        // if either timestamp is later than now.
        return (min(now - lastUserTurnAt, now - lastOpenerAt)).coerceAtLeast(0L)
    }

    /** Hour of day in SAST, independent of the device's default zone. */
    private fun sastHour(now: Long): Int {
        val cal = Calendar.getInstance(SAST_ZONE).apply { timeInMillis = now }
        return cal.get(Calendar.HOUR_OF_DAY)
    }

    /** `yyyy-MM-dd` in SAST — the once-per-day key. */
    private fun sastDateString(now: Long): String {
        // A fresh formatter per call, since SimpleDateFormat is not thread-safe. Locale.US keeps
        // the key in ASCII digits whatever the device locale.
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = SAST_ZONE }
        return fmt.format(Date(now))
    }

    /** State set by [injectProactiveForTest]: a recognised owner in view
     *  with nothing in progress. */
    internal fun injectProactiveForTestState(st: FloraUiState): FloraUiState = st.copy(
        busy = false,
        speaking = false,
        facePresent = true,
        ownerRecognised = true,
        resting = false,
    )

    /** Master switch for the proactive greeting: writes the stored flag
     *  ([ProactiveStore]) and the UI mirror. */
    fun setProactiveEnabled(on: Boolean) {
        proactiveStore.enabled = on
        update {
            it.copy(proactiveEnabled = on)
        }
    }

    /** Captures an enrolment take of the owner's face and reports success,
     *  a message and the total shot count to [onResult]. */
    fun enrolShot(onResult: (success: Boolean, message: String, totalShots: Int) -> Unit) {
        // Media is prepared first. On refusal the current shot count is reported unchanged.
        if (!prepareOrdinaryMedia("learning a face")) {
            onResult(false, "Guard capture is active", enrolledShots())
            return
        }
        if (!_ui.value.powerMode.passiveSenses) {
            onResult(
                false,
                "Camera paused — choose Medium or Full power mode first",
                enrolledShots(),
            )
            return
        }
        // An unfinished capture slot still counts as busy.
        if (stoppableWork.enrollmentPending() || ordinaryCameraRequests.pending()) {
            onResult(false, "Previous face capture is finishing. Try again shortly.", enrolledShots())
            return
        }
        // Only one enrolment runs at a time; a concurrent call returns without calling onResult.
        if (!enrolling.compareAndSet(false, true)) {
            return
        }
        val v = getVision()
        val r = getRecognizer()
        if (v == null || r == null) {
            // No job was launched, so nothing else would clear the flag.
            enrolling.set(false)
            // Zero shots, because there is no recogniser to count them.
            onResult(false, "Camera not ready yet — open the app fully and try again", 0)
            return
        }
        val job = stoppableWork.launchEnrollment(viewModelScope) {
            val success = v.captureEnrolmentFrames(r)
            // onResult is always delivered on the main thread.
            withContext(Dispatchers.Main) {
                if (success) {
                    update { it.copy(faceEnrolled = r.isEnrolled()) }
                    onResult(true, "", r.shotCount())
                } else {
                    onResult(false, "", r.shotCount())
                }
            }
        }
        // Cleared on any completion, including failure or cancellation, so enrolment cannot stay
        // locked.
        job.invokeOnCompletion { enrolling.set(false) }
        enrolJob = job
    }

    /** Wipes the enrolled owner face and resets the owner session state.
     *  Returns false when there is no recogniser or the deletion did not
     *  take effect. */
    fun clearEnrolment(): Boolean {
        val r = getRecognizer() ?: return false
        // Read before enrolJob is cancelled, because that cancellation clears the enrolling flag
        // through its completion hook.
        val wasCapturing = enrolling.get()
        val cleared = FaceDeletion.perform(r, { it.clearEnrolment() }) {
            !it.isEnrolled()
        }
        // On failure, none of the session state below is touched.
        if (!cleared) return false
        lastIdentityCheckOwner = null
        enrolJob?.cancel()
        enrolJob = null
        if (wasCapturing) {
            stopSpeakingNow()
        }
        ownerSeenAt = 0L
        convLog.event(
            "owner_face_reset",
            "enrolled=${r.isEnrolled()} shots=${r.shotCount()} otherPeople=${
                r.allPeople().count { !it.isOwner }
            }",
        )
        // With no running service, this step is skipped.
        PerceptionService.current()?.resetOwnerSession()
        update {
            it.copy(
                ownerRecognised = false,
                faceEnrolled = false,
            )
        }
        return true
    }

    /** Recogniser state, falling back to the UI mirror while there is no
     *  recogniser. */
    fun isFaceEnrolled(): Boolean = getRecognizer()?.isEnrolled() ?: _ui.value.faceEnrolled

    /** Non-owner people as (key, display name); empty while there is no
     *  recogniser. */
    fun recognisedPeople(): List<Pair<String, String>> {
        val r = getRecognizer() ?: return emptyList()
        return r.allPeople().filterNot { it.isOwner }.map { it.key to it.displayName }
    }

    /** Non-owner people as (key, display name, legacy orientation flag);
     *  empty while there is no recogniser. */
    fun peopleWithOrientationFlag(): List<Triple<String, String, Boolean>> {
        val r = getRecognizer() ?: return emptyList()
        return r.allPeople()
            .filterNot { it.isOwner }
            .map { Triple(it.key, it.displayName, it.legacyOrientation) }
    }

    /** Forgets one person; true once the recogniser no longer lists [key]. */
    fun forgetPerson(key: String): Boolean = FaceDeletion.perform(
        getRecognizer(),
        { it.forgetPerson(key) },
    ) { recognizer -> recognizer.allPeople().none { it.key == key } }

    /** Enrolled shot count, 0 without a recogniser. */
    fun enrolledShots(): Int = getRecognizer()?.shotCount() ?: 0

    /** The owner's adaptive-shot count, 0 without a recogniser. */
    fun adaptiveShots(): Int = getRecognizer()?.ownerAdaptiveCount() ?: 0
}
