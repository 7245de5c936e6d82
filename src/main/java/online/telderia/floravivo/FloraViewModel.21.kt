package online.telderia.floravivo

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import online.telderia.floravivo.face.FaceRecognizer
import online.telderia.floravivo.face.FaceVision

// This file shows one part of the FloraViewModel class: the auto-enrolment flow, which
// takes camera shots to learn the owner's face and then reports how it went.
// Members used here that other parts declare:
//   private val SAST_ZONE: TimeZone
//   private val DARK_LINES: List<String>
//   private val PICKUP_LINES: List<String>
//   private val PLUG_IN_LINES: List<String>
//   private val UNPLUG_LINES: List<String>
//   private val SHAKE_LINES: List<String>
//   private fun getRecognizer(): FaceRecognizer?
//   private fun getVision(): FaceVision?
//   private fun pushFlora(s: String, z: Boolean = false)
//   private fun prepareOrdinaryMedia(action: String): Boolean
//   private fun enrolPersonWithCameraAim(target: EnrolTarget.Named, saidRaw: String, v: FaceVision, recognizer: FaceRecognizer)
//   private fun speakLine(s: String, mood: Mood, function: (() -> Unit)? = null, ticket: StoppableWork.Ticket? = null, z: Boolean = false)
//   fun update(block: (FloraUiState) -> FloraUiState)
//   abstract class EnrolTarget
class FloraViewModel(application: Application) : AndroidViewModel(application) {

    private var enrolJob: Job? = null

    @Volatile
    internal var ownerSeenAt: Long = 0L
    internal val voice: Voice
    internal val convLog: ConvLog
    internal val stoppableWork: StoppableWork
    internal val ordinaryCameraRequests: OrdinaryCameraRequests
    internal val enrolling: AtomicBoolean

    /**
     * Learns the owner's face from up to four camera shots on the stoppable
     * enrollment token, then says how it went. A named target is handed to the
     * aimed enrolment instead.
     */
    private fun autoEnrol(target: EnrolTarget, saidRaw: String) {
        if (!prepareOrdinaryMedia("learning a face")) return
        if (stoppableWork.enrollmentPending() || ordinaryCameraRequests.pending()) return
        // Only one run may hold this flag; every exit before launch must clear it, as the
        // camera-not-ready branch does.
        if (!enrolling.compareAndSet(false, true)) return
        val v = getVision()
        val r = getRecognizer()
        if (v == null || r == null) {
            enrolling.set(false)
            speakLine("My camera isn't ready yet — open me fully and try again.", Mood.IDLE)
            return
        }
        if (target is EnrolTarget.Named) {
            enrolPersonWithCameraAim(target, saidRaw, v, r)
            return
        }
        // Both are read before launch so that each later step can tell whether the profile was
        // replaced while this run was suspended.
        val hadProfile = r.isEnrolled
        val profileVersion = r.profileVersion
        val who = "your face"
        update { s ->
            s.copy(
                mood = Mood.THINKING,
                subtitle = "Learning $who...",
            )
        }
        // The job is kept in enrolJob, and its completion handler clears the flag even if the
        // block never runs.
        enrolJob = stoppableWork.launchEnrollment(viewModelScope) { ticket ->
            var owned = 0
            var blocked = 0
            var lastHint = ""
            try {
                // Up to 4 kept shots and at most 12 attempts. When a profile
                // already exists, only faces matching the stored owner may add
                // to it; any other face is counted and reported at the end.
                for (attempt in 1..12) {
                    // The run stops early at four kept shots. After twelve attempts it may report
                    // with fewer, for example 3 kept and 9 blocked, which still counts as success.
                    if (owned >= 4) break
                    val (s, hint) = withContext(Dispatchers.Default) {
                        captureFaceShot(ticket, v)
                    }
                    // After each hop to Dispatchers.Default, check that the job is still active
                    // and the ticket still current before touching state or counters.
                    coroutineContext.ensureActive()
                    stoppableWork.requireCurrent(ticket)
                    if (profileVersion != r.profileVersion) {
                        // The profile was replaced since this run started: stop.
                        return@launchEnrollment
                    }
                    // With no earlier profile, any captured face is kept. With one, a non-matching
                    // face only adds to blocked and never reaches the profile.
                    if (s != null && hadProfile && !r.matchesOwner(s)) {
                        blocked++
                    } else if (s != null) {
                        // keepShot also receives profileVersion, and its refusal ends the run
                        // without a report.
                        val kept = withContext(Dispatchers.Default) {
                            keepShot(ticket, r, s, profileVersion)
                        }
                        coroutineContext.ensureActive()
                        stoppableWork.requireCurrent(ticket)
                        // A refused shot or a replaced profile ends the run.
                        if (!kept || profileVersion != r.profileVersion) return@launchEnrollment
                        owned++
                        update { st ->
                            st.copy(subtitle = "Learning $who... ($owned/4)",
                                isEnrolled = r.isEnrolled)
                        }
                    } else {
                        // Only the hint from the latest failed capture survives, and it is spoken
                        // only when no shot was kept and none was blocked.
                        lastHint = hint
                    }
                    // Twelve attempts add at least 3 seconds of pauses on top of the capture time.
                    delay(250)
                }
                // The guard is cleared before the spoken report. The finally block and
                // invokeOnCompletion clear it again on every other exit.
                enrolling.set(false)
                // A stop or a replaced profile after the last shot ends the run
                // without a report.
                coroutineContext.ensureActive()
                stoppableWork.requireCurrent(ticket)
                if (profileVersion != r.profileVersion) return@launchEnrollment
                stoppableWork.guarded(ticket) {
                    // A kept shot takes priority over blocked shots, so a mixed run still
                    // confirms.
                    if (owned > 0) {
                        // Re-arm the greeting and refresh the enrolled faces, then confirm.
                        PerceptionService.current()?.rearmGreeting(true)
                        PerceptionService.current()?.refreshEnrolled()
                        // Uses the same clock as Clocks.elapsed() elsewhere, so comparisons
                        // against this time stay consistent.
                        ownerSeenAt = Clocks.elapsed()
                        convLog.reply("Got it — I'll remember you now.", Mood.HAPPY, "enrol")
                        pushFlora("Got it — I'll remember you now.")
                        update { st ->
                            st.copy(
                                mood = Mood.HAPPY,
                                subtitle = "Speaking...",
                                lastReply = "Got it — I'll remember you now.",
                                speaking = true,
                                isEnrolled = r.isEnrolled,
                            )
                        }
                        voice.speak("Got it — I'll remember you now.")
                    } else if (blocked > 0) {
                        // Every face seen failed to match the owner; the stored
                        // profile is left as it is.
                        Log.i("FloraEnrol",
                            "owner self-enrol: $blocked shot(s) did not match the owner; none kept")
                        speakLine(
                            "That doesn't look like my owner, so I've left my owner's face as it is.",
                            Mood.IDLE,
                        )
                    } else {
                        speakLine(
                            if (lastHint.isNotBlank()) "$lastHint, then say it again."
                            else "I couldn't see the face clearly — look at me and say it again.",
                            Mood.IDLE,
                        )
                    }
                }
            } finally {
                // Clear the in-flight guard on ANY exit path — including a token
                // the explicit stop cancelled while a capture shot was awaited —
                // so a later self-enrol is never silently blocked by a dead run.
                enrolling.set(false)
            }
        }.also { job ->
            job.invokeOnCompletion { enrolling.set(false) }
        }
    }

}
