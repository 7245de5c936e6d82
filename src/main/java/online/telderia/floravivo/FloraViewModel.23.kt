package online.telderia.floravivo

import android.app.Application
import android.os.Handler
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import online.telderia.floravivo.byok.BrainConfigStore
import online.telderia.floravivo.hands.FloraHands
import online.telderia.floravivo.hands.HandsMatch
import online.telderia.floravivo.hands.PhoneIntent
import online.telderia.floravivo.hands.ServiceKind
import online.telderia.floravivo.memory.SecretGuard

/**
 * Drives Flora's voice turns: phone-control commands, screen reading,
 * spoken local replies, reminders and media requests.
 */
class FloraViewModel(application: Application) : AndroidViewModel(application) {

    // While set, local replies are not spoken.
    @Volatile
    private var guardCaptureLease = false
    internal var listenGeneration = 0L
    @Volatile
    private var pendingTap: PendingTap? = null
    private var screenReadJob: Job? = null
    @Volatile
    internal var turnJob: Job? = null

    val hub = HubClient(BuildConfig.FLORA_HUB)

    private val brainConfig = BrainConfigStore(application)
    private val voice = Voice(application)
    private val convLog = ConvLog(application)
    private val reminders = ReminderScheduler(application)
    internal val stoppableWork = StoppableWork()
    private val main = Handler(android.os.Looper.getMainLooper())

    private fun readWhatsApp(cmd: PhoneIntent.Command) {
        // Reading WhatsApp ends any hands session and drops a pending tap, so an old confirmation
        // cannot fire into the search.
        clearPendingTap()
        endHandsSession("whatsapp_read")
        val hands = FloraHands.instance
        if (hands == null) {
            speakLine(
                if (!FloraHands.enabledInSettings(getApplication<Application>()) &&
                    offerDisclosure(ServiceKind.HANDS)
                )
                    "Before I can do that, please read how it works on my screen, then tap Allow or Not now."
                else
                    "To search WhatsApp chats, enable Flora hands through set up phone control.",
                Mood.IDLE,
            )
            return
        }
        val app = getApplication<Application>()
        // Only a SearchWhatsApp command carries a query; other commands pass null.
        val query = (cmd as? PhoneIntent.Command.SearchWhatsApp)?.query
        update { it.copy(mood = Mood.THINKING, status = "Checking WhatsApp...", scrollUpAvailable = false, handsBusy = true) }
        // Kept in turnJob so the search can be stopped like any other turn.
        turnJob = viewModelScope.launch {
            online.telderia.floravivo.hands.whatsAppSearch(app, hands, query, this@FloraViewModel)
        }
    }

    private fun runHands(h: FloraHands, cmd: PhoneIntent.Command) {
        if (cmd == PhoneIntent.Command.Back) return runHands(h, "back", 1, "Back.")
        if (cmd == PhoneIntent.Command.Home) return runHands(h, "home", 2, "Home.")
        if (cmd == PhoneIntent.Command.Recents) return runHands(h, "recents", 3, "Your recent apps.")
        if (cmd == PhoneIntent.Command.Notifications) return runHands(h, "notifications", 4, "Your notifications.")
        if (cmd == PhoneIntent.Command.QuickSettings) return runHands(h, "quick_settings", 5, "Quick settings.")
        if (cmd == PhoneIntent.Command.Screenshot) return runHands(h, "screenshot", 9, "Screenshot taken.")
        if (cmd == PhoneIntent.Command.LockScreen) return runHands(h, "lock", 8, "Locked.")
        if (cmd is PhoneIntent.Command.Scroll) {
            val r = h.scroll(cmd.down)
            convLog.event("hands", "scroll ${if (cmd.down) "down" else "up"} -> $r")
            // The scroll result is compared against the literal "failed"; any other value counts
            // as success.
            speakLine(if (r == "failed") "I couldn't scroll that." else if (cmd.down) "Down." else "Up.", Mood.IDLE)
            return
        }
        if (cmd is PhoneIntent.Command.Tap) {
            val inspection = h.inspectControl(cmd.target)
            val key = inspection?.label
            // The label is the key the tap is made against, so a control without one is treated as
            // not found.
            if (inspection == null || key == null) {
                // The log keeps at most 40 characters of the target.
                convLog.event("hands", "tap not-found target=\"${cmd.target.take(40)}\"")
                speakLine("I can't see \"${cmd.target}\" on the screen.", Mood.IDLE)
                return
            }
            if (!inspection.needsConfirmation) return doTap(h, cmd.target, key)
            // A control that needs confirmation is bound to a tap token and
            // asked about first; the pending tap expires after a minute.
            clearPendingTap()
            val boundTap = h.captureTapConfirmation(cmd.target, key)
            // No token means nothing is left pending, so a later "yes" cannot press anything.
            if (boundTap == null) {
                speakLine("I can't safely confirm that control on this screen — ask me again.", Mood.IDLE)
                return
            }
            val pending = PendingTap(hands = h, boundTap = boundTap, label = key, createdAtRealtime = Clocks.elapsed())
            pendingTap = pending
            // The identity check keeps an older timer from clearing a newer pending tap that
            // replaced it.
            main.postDelayed({
                if (pendingTap === pending) clearPendingTap()
            }, 60_000L)
            convLog.event("hands", "tap confirm-ask bound=true verdict=${inspection.verdict}")
            val line = PhoneIntent.confirmLine(
                inspection.controlName,
                inspection.verdict == PhoneIntent.TapVerdict.UNCLASSIFIED,
            )
            speakLine(line, Mood.LISTENING)
            return
        }
        if (cmd is PhoneIntent.Command.Type) {
            // Secret-looking text is refused; it has to be typed by the user.
            if (SecretGuard.isSecret(cmd.text)) {
                convLog.event("hands", "type refused (secret-looking)")
                speakLine("I won't type that. It looks like a password or a number I shouldn't handle, so please type it yourself.", Mood.IDLE)
                return
            }
            val r = h.type(cmd.text)
            // Only the length is logged, never the typed text.
            convLog.event("hands", "type chars=${cmd.text.length} -> $r")
            val line = when (r) {
                FloraHands.TypeResult.TYPED -> "Typed."
                FloraHands.TypeResult.NO_FIELD -> "Tap a text box first, then tell me what to type."
                FloraHands.TypeResult.PASSWORD_FIELD -> "That's a password box. I never type into those."
                FloraHands.TypeResult.FAILED -> "I couldn't type into that box."
            }
            speakLine(line, Mood.IDLE)
            return
        }
        if (cmd == PhoneIntent.Command.ReadScreen) {
            readScreenAloud(h)
            return
        }
    }

    private fun runHands(h: FloraHands, tag: String, action: Int, line: String) {
        val ok = h.global(action)
        convLog.event("hands", "$tag ok=$ok")
        speakLine(if (ok) line else "That didn't work.", if (ok) Mood.HAPPY else Mood.IDLE)
    }

    private fun doTap(h: FloraHands, target: String, label: String) {
        val pressed = h.tap(target, label)
        convLog.event("hands", "tap target=\"${target.take(40)}\" pressed=${pressed?.let { "\"" + it.take(40) + "\"" } ?: "none"}")
        speakLine(if (pressed != null) "Done." else "I couldn't press that.",
            if (pressed != null) Mood.HAPPY else Mood.IDLE)
    }

    private fun readScreenAloud(h: FloraHands) {
        // Any earlier screen read is cancelled so two reads never speak over each other.
        cancelScreenRead()
        val (screen, where) = h.readScreen()
        convLog.event("hands", "read $where chars=${screen.length}")
        if (screen.isBlank()) {
            speakLine("I can't read anything on this screen.", Mood.IDLE, localOnly = true)
            return
        }
        // Screen text is only spoken locally. With a direct brain it is
        // summarized first (numbers redacted); otherwise, or when no summary
        // comes back, the screen text itself is read out.
        if (!brainConfig.directReady()) {
            // With no direct brain, the screen text is read out locally without a summary.
            speakLine(HandsMatch.spokenScreen(screen), Mood.IDLE, localOnly = true)
            return
        }
        update { it.copy(mood = Mood.THINKING, status = "Reading the screen...") }
        // Captured before launch and compared after the summary returns. A newer listen turn makes
        // this result stale.
        val generation = listenGeneration
        val job = stoppableWork.launchScreenRead(viewModelScope) { ticket ->
            var spokenText = withContext(Dispatchers.IO) {
                screenSummary(this@FloraViewModel, ticket, screen)
            }?.trim()?.takeIf { it.isNotEmpty() }
            // The summary ran on IO; cancellation and the ticket are rechecked before anything is
            // spoken.
            coroutineContext.ensureActive()
            stoppableWork.requireCurrent(ticket)
            // A newer listen turn started meanwhile: drop this result.
            if (generation != listenGeneration) return@launchScreenRead
            // Direct-brain readiness is checked again because it may have changed during the
            // summary. Losing it falls back to the raw screen text.
            if (spokenText != null && !brainConfig.directReady()) spokenText = null
            // A brain summary has its numbers redacted; the raw fallback goes through
            // spokenScreen.
            val spoken = spokenText?.let(HandsMatch::redactNumbers) ?: HandsMatch.spokenScreen(screen)
            stoppableWork.guarded(ticket) {
                convLog.event("hands", "read spoken source=" + (if (spokenText != null) "brain" else "raw"))
                speakLine(
                    spoken,
                    Mood.IDLE,
                    origin = ticket,
                    localOnly = true,
                )
            }
        }
        screenReadJob = job
        turnJob = job
        // The job is cleared only if it is still the current one, so a finishing older read never
        // nulls a newer read's job.
        job.invokeOnCompletion {
            if (screenReadJob === job) screenReadJob = null
        }
    }

    /**
     * Speak a LOCAL line — never through the brain/hub path.  A line that needs
     * follow-up work after it finishes speaking may carry [afterSpeech]; it is
     * deferred on [origin] for the current listen generation.  Output whose
     * [origin] ticket is no longer current is not spoken.
     */
    private fun speakLine(
        s: String,
        mood: Mood,
        afterSpeech: (() -> Unit)? = null,
        origin: StoppableWork.Ticket = stoppableWork.ticket(),
        localOnly: Boolean = false,
    ) {
        // While the lease is held, nothing is logged, deferred or spoken.
        if (guardCaptureLease) return
        stoppableWork.requireCurrent(origin)
        // Earlier deferred follow-ups are dropped before this line replaces them.
        stoppableWork.clearDeferred()
        // Live sessions are closed so the local line is the only audio.
        closeNativeGptLive()
        closeNativeRealtime()
        if (localOnly) {
            // Observability must preserve the local-only privacy contract:
            // prove that the line existed, but do not retain its characters.
            convLog.event("local_reply", "localOnly=true mood=$mood chars=${s.length}")
        } else {
            convLog.reply(s, mood, "local")
        }
        pushFlora(s, localOnly)
        update { it.copy(
            mood = mood,
            status = "Speaking...",
            reply = s,
        ) }
        if (afterSpeech != null) {
            // The follow-up is tied to the listen generation at speak time. A later turn leaves it
            // stale.
            stoppableWork.defer(origin, listenGeneration, afterSpeech)
        }
        voice.speak(s, localOnly = localOnly)
    }

    // ── Timers / reminders ─────────────────────────────────────────────────

    private fun scheduleReminder(req: TimerIntent.Request) {
        // A thrown exception is handled exactly like a null result: the user hears the failure
        // line.
        val fired = try {
            reminders.schedule(req)
        } catch (e: Exception) {
            // A failing schedule must not crash the app — speak, don't throw.
            Log.w("FloraReminder", "schedule threw: ${e.javaClass.simpleName}")
            null
        }
        if (fired == null) {
            speakLine("I couldn't set or save that reminder. Please check Flora's alarm permission and available storage, then try again.", Mood.IDLE)
            return
        }
        // Without exact alarms the reminder may fire late, so say so.
        speakLine(
            confirmLineFor(req) +
                if (reminders.exactAlarmsAllowed()) ""
                else " Android hasn't allowed me exact alarms, so it may come a few minutes late. To fix that, allow Alarms and reminders for Flora in Setup, Reminders.",
            Mood.HAPPY,
        )
    }

    private fun confirmLineFor(req: TimerIntent.Request): String {
        val dur = humanDuration(req.delayMs)
        return when (req.kind) {
            TimerIntent.Kind.TIMER -> "Okay — timer set for $dur."
            TimerIntent.Kind.REMINDER ->
                if (req.label != null) "Okay — I'll remind you in $dur to ${req.label}."
                else "Okay — I'll remind you in $dur."
        }
    }

    /** "2 minutes", "1 hour and 5 minutes", "45 seconds" — truncated to whole
     *  seconds, never below 1 second; seconds are left out once hours are present. */
    private fun humanDuration(ms: Long): String {
        // Whole seconds, at least 1. For example, 500 ms gives "1 second", and 3_905_000 ms is
        // 3905 s, so h=1, m=5, s=5, which reads "1 hour and 5 minutes".
        val totalSeconds = (ms / 1000).coerceAtLeast(1)
        val h = totalSeconds / 3600
        val m = (totalSeconds % 3600) / 60
        val s = totalSeconds % 60
        val parts = buildList {
            if (h > 0) add(plural(h, "hour"))
            if (m > 0) add(plural(m, "minute"))
            // Seconds are dropped once hours are present, so at most two parts are ever built.
            if (s > 0 && h == 0L) add(plural(s, "second"))
        }
        return when (parts.size) {
            0 -> plural(totalSeconds, "second")
            1 -> parts[0]
            else -> parts.dropLast(1).joinToString(", ") + " and " + parts.last()
        }
    }

    /**
     * Only exactly 1 stays singular: "1 hour", but "0 seconds" and "2 hours".
     */
    private fun plural(n: Long, unit: String) = "$n $unit" + if (n == 1L) "" else "s"

    private fun playMedia(req: MediaIntent.Request) {
        // A request without enough to search on is not played; Flora asks again and keeps
        // listening.
        if (MediaIntent.needsQuery(req)) {
            speakLine(
                MediaIntent.confirmLine(req) +
                    " Please ask me to play the song or video again with the name, artist or version.",
                Mood.LISTENING,
            )
            return
        }
        // Without the hub, or with a direct brain ready, media is searched and launched directly.
        if (hub.isPaired && !brainConfig.directReady()) {
            // Paired with the hub and no direct brain: hand the request to the brain.
            val openingPrompt =
                if (req.kind == MediaIntent.Kind.VIDEO) "Play a video of ${req.query}"
                else "Play the song ${req.query}"
            update { it.copy(mood = Mood.THINKING, status = "Opening media…") }
            think(openingPrompt, request = req)
            return
        }
        directPlaySearchLaunch(req, speakConfirm = true, origin = stoppableWork.ticket())
    }
}
