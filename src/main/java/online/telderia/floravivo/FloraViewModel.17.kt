package online.telderia.floravivo

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import online.telderia.floravivo.senses.SceneClassifier
import online.telderia.floravivo.senses.SenseClassifier

class FloraViewModel(application: Application) : AndroidViewModel(application) {
    private companion object {
        private val DARK_LINES: List<String>
    }
    private fun greetKnownFast(name: String?, ownerVoice: Boolean) {
        // A recognised owner voice gets no fast greeting and nothing is logged.
        if (ownerVoice) return
        // Greets only by a confirmed name; otherwise the suppressed greeting is logged.
        val grounded = RecognitionGreeting.named(name) ?: run {
            convLog.event("greet_suppressed", "reason=no_confirmed_name")
            return
        }
        // Logged and pushed before the state change and speech, so the log holds the line even if
        // speaking fails.
        convLog.reply(grounded, Mood.HAPPY, "greet")
        pushFlora(grounded)
        update { s -> s.copy(status = "Speaking...", reply = grounded, mood = Mood.HAPPY) }
        voice.speak(grounded)
    }

    lateinit var voice: Voice
    lateinit var convLog: ConvLog
    /**
     * While set, no volunteered light or power line is spoken.
     */
    @Volatile private var mediaHandoffActive = false
    @Volatile private var restingNow = false
    /**
     * Shared by light and power remarks; starting at 0 lets the first remark through once
     * Clocks.elapsed() passes the window.
     */
    @Volatile private var lastSenseSpokeAt = 0L
    @Volatile private var lastLightSpokeAt = 0L
    private val _ui = MutableStateFlow(FloraUiState())

    // Set down: clear the picked-up flag and, unless busy, speaking or resting, settle back to idle.
    fun onSetDown() {
        update { it.copy(pickedUp = false) }
        if (!_ui.value.busy && !_ui.value.speaking) {
            update { if (restingNow) it else it.copy(mood = if (it.ownerRecognised) Mood.HAPPY else Mood.IDLE, status = idleStatus(it)) }
        }
    }

    fun onOrientation(to: SenseClassifier.Orientation) {
        update { s -> s.copy(heading = to) }
        when (to) {
            // Face down: Flora rests, eyes closed.
            SenseClassifier.Orientation.FACE_DOWN -> {
                // Set even mid-exchange, so onSetDown leaves the mood alone, while the resting UI
                // flag waits for an idle moment.
                restingNow = true
                if (!_ui.value.busy && !_ui.value.speaking)
                    update { s -> s.copy(mood = Mood.RESTING, status = "Resting…", resting = true) }
            }
            // Upright or face up: Flora stops resting.
            SenseClassifier.Orientation.UPRIGHT, SenseClassifier.Orientation.FACE_UP -> {
                // Captured before clearing, since it decides both the greeting reset and the move
                // to LISTENING.
                val wasResting = restingNow
                restingNow = false
                if (!_ui.value.busy && !_ui.value.speaking) {
                    // Coming back from rest lets the greeting fire again.
                    if (wasResting) PerceptionService.current()?.clearGreeted()
                    // A recognised owner stays happy rather than switching to listening.
                    update { s -> s.copy(mood = if (s.ownerRecognised) Mood.HAPPY else if (wasResting) Mood.LISTENING else s.mood, status = if (s.busy) s.status else idleStatus(s), resting = false) }
                }
            }
            // On its side or not yet known: no change.
            SenseClassifier.Orientation.ON_SIDE, SenseClassifier.Orientation.UNKNOWN -> {}
        }
    }

    // Proximity: near turns Flora to listening, away back to idle; neither changes a resting
    // Flora or an active exchange.
    fun onProximity(near: Boolean) {
        if (_ui.value.busy || _ui.value.speaking) return // don't stomp an active exchange or an utterance
        if (near) update { s -> if (s.resting) s else s.copy(mood = if (s.ownerRecognised) Mood.HAPPY else Mood.LISTENING) }
        else update { s -> if (s.resting || s.speaking || s.busy) s else s.copy(mood = if (s.ownerRecognised) Mood.HAPPY else Mood.IDLE) }
    }

    // Ambient light drives the face dim. Going dark may also prompt a short spoken line,
    // rate-limited and only while Flora is idle and not resting.
    fun onLightChanged(from: SenseClassifier.Light, to: SenseClassifier.Light) {
        when (to) {
            SenseClassifier.Light.DARK -> {
                update { s -> s.copy(ambientDark = true) }
                recomputeFaceDim()
                if (!_ui.value.busy && !_ui.value.speaking && !_ui.value.resting) {
                    val now = Clocks.elapsed()
                    // The dark line has its own 300_000 window on Clocks.elapsed() on top of the
                    // 25_000 window it shares with plug and unplug remarks.
                    if (!mediaHandoffActive && (now - lastLightSpokeAt) > 300_000L
                        && (now - lastSenseSpokeAt) > 25_000L && personaWillSpeakVolunteered()) {
                        lastLightSpokeAt = now
                        // Stamping the shared time too holds back a plug or unplug remark for the
                        // next 25_000 after a dark line.
                        lastSenseSpokeAt = now
                        val line = DARK_LINES.random()
                        convLog.reply(line, Mood.IDLE, "sense:dark"); pushFlora(line)
                        update { it.copy(status = "Speaking...", reply = line, mood = Mood.IDLE) }
                        voice.speak(line)
                    }
                }
            }
            SenseClassifier.Light.NORMAL, SenseClassifier.Light.BRIGHT -> {
                update { s -> s.copy(ambientDark = false) }
                recomputeFaceDim()
            }
            SenseClassifier.Light.UNKNOWN -> {}
        }
    }

    // Re-derives the face dim whenever light or charge changes. dimFor is pure: unplugged 0.82,
    // charging 1.0, ambient dark scales by 0.8, clamped to [0.6, 1.0].
    private fun recomputeFaceDim() {
        update { it.copy(pilotFaceDim = dimFor(it.charging, it.ambientDark)) }
    }

    fun dimFor(charging: Boolean, ambientDark: Boolean): Float {
        // Unplugged in the dark gives 0.82 × 0.8 ≈ 0.656 and charging in the dark gives 0.8, so
        // with these inputs the clamp never bites.
        var d = if (charging) 1f else 0.82f
        if (ambientDark) d *= 0.8f
        return d.coerceIn(0.6f, 1f)
    }

// Charging is a warm, grounded HAPPY; unplug is a soft sign-off.
    private fun reactToPowerChange(charging: Boolean) {
        viewModelScope.launch {
            update { it.copy(charging = charging) }
            recomputeFaceDim() // charge changes the face dim
            // Speaks only while idle and awake, and not too soon after the last sense remark.
            if (!_ui.value.busy && !_ui.value.speaking) {
                val now = Clocks.elapsed()
                // Unlike the dark line, power remarks have no window of their own beyond the
                // shared 25_000 one.
                val allowed = !mediaHandoffActive
                    && (now - lastSenseSpokeAt) > 25_000L && personaWillSpeakVolunteered()
                if (charging) {
                    // Plugging in turns Flora HAPPY even when no line is allowed, unless resting;
                    // unplugging changes no mood.
                    update { it.copy(mood = if (it.resting) it.mood else Mood.HAPPY) }
                    if (allowed && !_ui.value.resting) {
                        lastSenseSpokeAt = now
                        val line = PLUG_IN_LINES.random()
                        convLog.reply(line, Mood.HAPPY, "sense:plug"); pushFlora(line)
                        update { it.copy(status = "Speaking...", reply = line, mood = Mood.HAPPY) }
                        voice.speak(line)
                    }
                } else if (allowed && !_ui.value.resting) {
                    lastSenseSpokeAt = now
                    val line = UNPLUG_LINES.random()
                    convLog.reply(line, Mood.IDLE, "sense:unplug"); pushFlora(line)
                    update { it.copy(status = "Speaking...", reply = line, mood = Mood.IDLE) }
                    voice.speak(line)
                }
            }
        }
    }

    // Composite scene events are only logged as suppressed, never acted on.
    private fun reactToScene(ev: SceneClassifier.Event) {
        if (ev is SceneClassifier.Event.Noticed) {
            convLog.event("scene_suppressed", "kind=${ev.kind} reason=category_only")
        }
    }

}
