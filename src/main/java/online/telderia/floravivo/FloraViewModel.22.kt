package online.telderia.floravivo

import android.app.Application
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
import online.telderia.floravivo.hands.FloraHands
import online.telderia.floravivo.hands.HandsMatch
import online.telderia.floravivo.hands.PhoneActions
import online.telderia.floravivo.hands.PhoneIntent
import online.telderia.floravivo.hands.ServiceAccess
import online.telderia.floravivo.hands.ServiceKind

class FloraViewModel(app: Application) : AndroidViewModel(app) {
    @Volatile
    private var handsSessionUntil = 0L
    @Volatile
    private var onScreen = false

    @Volatile
    private var pendingTap: PendingTap? = null
    private var enrolJob: Job? = null

    internal val voice: Voice
    internal val convLog: ConvLog
    internal val stoppableWork: StoppableWork

    internal val ordinaryCameraRequests = OrdinaryCameraRequests()

    internal val enrolling = AtomicBoolean(false)


    private fun clearPendingTap() {
        // The field is cleared before cancelling, so a second call finds nothing and never cancels
        // the same tap twice.
        val p = pendingTap
        pendingTap = null
        p?.owner?.cancelTapConfirmation(p.target)
    }

    /**
     * A deadline of 0 means no session; the elapsed clock is always past it.
     */
    private fun handsSessionActive(): Boolean =
        Clocks.elapsed() < handsSessionUntil

    private fun extendHandsSession(cmd: PhoneIntent.Command) {
        // Only commands that keep listening extend the session.
        if (!PhoneIntent.keepsListening(cmd, true)) return
        val wasActive = handsSessionActive()
        handsSessionUntil = Clocks.elapsed() + HANDS_SESSION_MS
        // Logged only when a session starts, not on each extension; e.g. two commands 10 s apart
        // give one start and a deadline 45 s after the second.
        if (!wasActive) convLog.event("hands_session", "start cmd=${cmd::class.java.simpleName} for=${HANDS_SESSION_MS / 1000}s")
    }

    private fun endHandsSession(reason: String) {
        // A cleared session is neither reset nor logged again.
        if (handsSessionUntil == 0L) return
        val wasActive = handsSessionActive()
        handsSessionUntil = 0L
        // An already expired session ends without a log line.
        if (wasActive) convLog.event("hands_session", "end reason=$reason")
    }

    /**
     * Every path returns true once the command is handled, including when it fails or is refused.
     */
    internal fun handlePhone(cmd: PhoneIntent.Command): Boolean {
        val app = getApplication<Application>()
        if (cmd == PhoneIntent.Command.ReturnToFlora || cmd is PhoneIntent.Command.CloseApp) {
            // Closing only goes back to Flora when the named app is the one on screen.
            if (cmd is PhoneIntent.Command.CloseApp) {
                val chosen = HandsMatch.bestApp(cmd.name, PhoneActions.installedApps(app))
                if (chosen == null) {
                    speakLine("I couldn't match that app. Say back to Flora to return to me.", Mood.IDLE)
                    return true
                }
                val active = FloraHands.instance?.activePackage()
                // If the active package is unknown, or is Flora itself, closing goes ahead as if
                // the named app were on screen.
                if (active != null && active != app.packageName && active != chosen.pkg) {
                    speakLine("That app isn't on screen. Say back to Flora to return to me.", Mood.IDLE)
                    return true
                }
            }
            endHandsSession("return_to_flora")
            val returned = returnToFlora()
            convLog.event("hands", "leave_app returned=$returned forceStopped=false")
            speakLine(
                if (returned) "I'm here with you." else "I couldn't bring my full screen back.",
                Mood.IDLE
            )
            return true
        }
        if (cmd is PhoneIntent.Command.SearchWhatsApp || cmd == PhoneIntent.Command.ReadWhatsAppChats) {
            readWhatsApp(cmd); return true
        }
        // OpenApp is skipped here because it extends the session only after the app actually
        // opens.
        if (cmd !is PhoneIntent.Command.OpenApp) extendHandsSession(cmd)
        // The session was just extended above; ending it straight after means locking always
        // closes the session.
        if (cmd == PhoneIntent.Command.LockScreen) endHandsSession("lock")
        // Opening an app doesn't need Flora hands.
        if (cmd is PhoneIntent.Command.OpenApp) {
            val installed = PhoneActions.installedApps(app)
            val match = HandsMatch.bestApp(cmd.name, installed)
            if (match == null) {
                // The name is cut to 40 characters to keep the log line short.
                convLog.event("hands", "open no-match name=\"${cmd.name.take(40)}\" apps=${installed.size}")
                speakLine(
                    "I can open apps, but I couldn't match that name. Say open, followed by the app's name, or type it here.",
                    Mood.IDLE
                )
                return true
            }
            val ok = PhoneActions.openApp(app, match.pkg)
            convLog.event("hands", "open ${match.pkg} ok=$ok")
            if (ok) extendHandsSession(cmd)
            speakLine(
                (if (ok) "Opening " else "I couldn't open ") + "${match.label}.",
                if (ok) Mood.HAPPY else Mood.IDLE
            )
            return true
        }
        // The torch doesn't need Flora hands either.
        if (cmd is PhoneIntent.Command.Torch) {
            val result = PhoneActions.torch(app, cmd.on)
            convLog.event("hands", "torch want=${if (cmd.on) "on" else "off"} -> $result")
            speakLine(
                when (result) { "on" -> "Torch is on."; "off" -> "Torch is off."
                    else -> "I couldn't switch the torch ($result)." },
                if (result == "on" || result == "off") Mood.HAPPY else Mood.IDLE
            )
            return true
        }
        // Setting up Flora hands; every other command needs them connected.
        if (cmd == PhoneIntent.Command.SetUp) {
            if (FloraHands.instance != null) {
                speakLine("My hands are already switched on.", Mood.HAPPY)
                return true
            }
            val outcome = ServiceAccess.request(app, ServiceKind.HANDS)
            convLog.event("hands", "setup outcome=$outcome connected=false")
            if (outcome == ServiceAccess.Outcome.DISCLOSURE_SHOWN) {
                // The disclosure appears on Flora's own screen, so Flora is brought forward if it
                // isn't showing.
                if (!onScreen) returnToFlora()
                speakLine("Before I can do that, please read how it works on my screen, then tap Allow or Not now.", Mood.IDLE)
            } else {
                speakLine("Find Flora hands in this list and switch it on. Then I can work the phone for you.", Mood.HAPPY)
            }
            return true
        }
        val hands = FloraHands.instance
        if (hands == null) {
            val enabled = FloraHands.enabledInSettings(app)
            convLog.event("hands", "not-connected cmd=${cmd::class.java.simpleName} enabled=$enabled")
            val speak = when {
                enabled -> "My hands are switched on but not connected yet. Try again in a moment."
                // Checked in order, so the disclosure is offered only when hands are not enabled
                // in settings.
                offerDisclosure(ServiceKind.HANDS) -> "Before I can do that, please read how it works on my screen, then tap Allow or Not now."
                else -> "I need your permission to work the phone first. Say \"set up phone control\" and switch on Flora hands."
            }
            speakLine(speak, Mood.IDLE)
            return true
        }
        runHands(hands, cmd); return true
    }

        private fun enrolPersonWithCameraAim(
            target: EnrolTarget.Named, saidRaw: String, v: FaceVision, r: FaceRecognizer
        ) {
            fun rejectEnrol(message: String) {
                enrolling.set(false)
                speakLine(message, Mood.IDLE)
            }
            // Every early exit clears enrolling, so the flag is never left set on an abandoned
            // attempt.
            if (!prepareOrdinaryMedia("learning a face")) { enrolling.set(false); return }
            if (stoppableWork.enrollmentPending() || ordinaryCameraRequests.pending()) { enrolling.set(false); return }
            val perception = PerceptionService.current() ?: run {
                rejectEnrol("My camera isn't ready yet — open me fully and try again.")
                return
            }
            // Someone not marked trusted cannot add samples under a name that already belongs to a
            // trusted person.
            if (!target.trusted && r.isTrustedPerson(target.name)) {
                rejectEnrol(
                    "I already know someone called " + target.name + " that my owner trusts — only my owner can add to how I recognise them."
                )
                return
            }
            val camera = EnrolAuth.cameraForEnrol(saidRaw)
            val front = camera == EnrolAuth.Camera.FRONT
            // Results are dropped if the face profiles change while capturing.
            val version = r.getProfileVersion()
            val ask =
                if (front) "Okay — have " + target.name + " look at my front camera. Hold still…"
                else "Okay — point my back camera at " + target.name + ". Hold still…"
            convLog.reply(ask, Mood.THINKING, kind = "enrol"); pushFlora(ask)
            update { it.copy(
                mood = Mood.THINKING, status = "Learning " + target.name + "...", hint = ask,
                learning = true, confirmAction = null
            ) }
            // The ticket is rechecked before each step, so a stopped or superseded enrolment stops
            // between the cue, the delay and the capture.
            val capture = stoppableWork.launchEnrollment(viewModelScope) { ticket ->
                var added = 0
                try {
                    stoppableWork.requireCurrent(ticket)
                    voice.speakCue(ask) { }
                    // Give the spoken cue time to play before capturing.
                    delay(1500)
                    stoppableWork.requireCurrent(ticket)
                    // Capture runs on the Default dispatcher, off the main thread.
                    added = withContext(Dispatchers.Default) {
                        captureEnrolment(v, perception, front, this@FloraViewModel, ticket, r, target, version)
                    }
                } finally { enrolling.set(false) }
                // Cancellation and a stale ticket are checked before the profile version, so a
                // stopped or replaced enrolment ends here silently without speaking.
                coroutineContext.ensureActive(); stoppableWork.requireCurrent(ticket); if (version != r.getProfileVersion()) return@launchEnrollment
                stoppableWork.guarded(ticket) {
                    if (added <= 0) {
                        val side = if (front) "at the front camera" else "with my back camera"
                        speakLine("I couldn't get a clear look at " + target.name + " " + side + " — aim at their face and say it again.", Mood.IDLE)
                    } else {
                        // After at least one face is added, greeting is re-armed and the enrolled
                        // list refreshed so the new face is used straight away.
                        PerceptionService.current()?.rearmGreeting(true); PerceptionService.current()?.refreshEnrolled()
                        val done =
                            if (target.trusted) "Got it — I'll remember " + target.name + "."
                            else "Okay, I've noted " + target.name + ". My owner can confirm them as trusted later."
                        convLog.reply(done, Mood.HAPPY, kind = "enrol"); pushFlora(done)
                        update { it.copy(mood = Mood.HAPPY, enrolled = r.isEnrolled(), hint = done, status = "Speaking...") }
                        voice.speak(done)
                    }
                }
            }
            // This also clears the flag when the job is cancelled before its body runs, where the
            // finally above never executes.
            capture.invokeOnCompletion { enrolling.set(false) }
            enrolJob = capture
        }

    private companion object {
        // How long phone control keeps listening after a hands command.
        const val HANDS_SESSION_MS = 45_000L
    }
}
