package online.telderia.floravivo

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import online.telderia.floravivo.byok.BrainConfigStore
import online.telderia.floravivo.byok.CloudProvider
import online.telderia.floravivo.face.LookGate
import online.telderia.floravivo.senses.SenseClassifier

class FloraViewModel(app: Application) : AndroidViewModel(app) {

    @Volatile
    private var guardCaptureLease: Boolean = false

    @Volatile
    private var mediaHandoffActive: Boolean = false

    @Volatile
    private var setupOpen: Boolean = false

    internal val voice = Voice(app)
    internal val convLog = ConvLog()
    private var wakeUnavailable = false
    internal val brainConfig = BrainConfigStore(app)
    private val personaStore = PersonaStore(app)
    private val powerModeStore = PowerModeStore(app)

    @Volatile
    private var personaProfile: PersonaProfile? = null
    private val ownerWakeGate = OwnerWakeGate()
    // Tracks whether the user explicitly stopped listening.
    private val listenControl = ListenControl(wakePrefs)
    private val wake: WakeListener
    val isWakeEnabled: Boolean get() = wake.isEnabled
    internal val _ui: MutableStateFlow<FloraUiState>

    @Volatile
    private var lastLookFireAt = 0L

    @Volatile
    internal var turnJob: Job? = null

    @Volatile
    private var onScreen: Boolean = false

    // Apply a persona to the runtime state + its voice profile. announce=true also speaks+shows the
    // spoken switch line when Flora is neither busy nor speaking.
    private fun applyPersona(p: Persona, b: Int, announce: Boolean) {
        val prof = PersonaEffects.profileFor(p, b).also { personaProfile = it }
        voice.setVoiceProfile(prof.ttsRate, prof.ttsPitch)
        update { it.copy(persona = p, boldness = b, eyeColorArgb = prof.restingEyeColor, moodEnergy = prof.energy) }
        // The persona and voice profile are applied either way. Only the spoken announcement is
        // skipped while a turn is busy or speech is playing.
        if (announce && !_ui.value.busy && !_ui.value.speaking) {
            val line = prof.switchAnnounce
            convLog.reply(line, Mood.HAPPY, "persona:switch")
            pushFlora(line); update { it.copy(mood = Mood.HAPPY, status = "Speaking...", reply = line) }; voice.speak(line)
        }
    }

    // Persists the wake switch and re-arms wake listening accordingly.
    fun setWakeEnabled(on: Boolean) {
        // User chose; clear any transient wake-unavailable state.
        wakeUnavailable = false
        // The preference is written before re-arming, so resumeWakeIfAllowed sees the new choice.
        wakePrefs.edit().putBoolean("wake_on", on).apply()
        resumeWakeIfAllowed()
        convLog.event(
            "wake_toggle",
            "on=$on armed=${wake.isEnabled} engine=${wake.engine}",
        )
        // After wake reflects the chosen state, sync the perception notification.
        PerceptionService.current()?.refreshNotice()
        update { it.copy(wakeEnabled = on, wakeAvailable = wake.isAvailable) }
    }

    // Called once the offline wake model is ready. Re-arms wake when microphone permission is
    // granted. The UI stays calm — no status chatter.
    private fun onOfflineModelReady() {
        val micGranted = ContextCompat.checkSelfPermission(
            getApplication<Application>(), Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        // The UI mirrors the stored switch even without microphone permission. Wake is only
        // re-armed when permission is granted.
        val switch = wakePrefs.getBoolean("wake_on", false)
        wakeUnavailable = false
        if (micGranted) resumeWakeIfAllowed()
        update { it.copy(wakeEnabled = switch, wakeAvailable = wake.isAvailable) }
    }

    // Persists the power mode; modes without passive senses also stop wake listening and clear
    // the camera-derived state.
    fun setPowerMode(mode: PowerMode) {
        // If Guard capture or native audio blocks the change, nothing is persisted and the
        // previous mode stays in effect.
        if (!prepareOrdinaryMedia("power mode")) return
        if (mode == PowerMode.OFF) stopMapsTrip()
        // The comparison runs before the update below, which would otherwise make the old and new
        // modes equal.
        if (_ui.value.powerMode != mode) invalidateOrdinaryCamera()
        powerModeStore.setMode(mode)
        update { it.copy(powerMode = mode) }

        if (!mode.passiveSenses) {
            clearPendingTap()
            ownerWakeGate.reset()
            endHandsSession("power_mode")
            stopSpeakingNow()
            wake.stop()
            update {
                it.copy(
                    wakeListening = false,
                    facePresent = false,
                    orientation = SenseClassifier.Orientation.UNKNOWN,
                    ownerRecognised = false,
                    cameraActive = false,
                )
            }
        }

        PerceptionService.current()?.setPowerMode(mode)

        // This re-arm decision runs after the new mode is stored, published and sent to the
        // service, and after wake.stop() for modes without passive senses.
        resumeWakeIfAllowed()
        convLog.event(
            "power_mode",
            "mode=${mode.name} passiveSenses=${mode.passiveSenses} explicitStop=${listenControl.explicitStopped}",
        )
        update { it.copy(status = idleStatus(it)) }
    }

    private fun handlePowerMode(text: String): Boolean {
        val mode = PowerModeIntent.parse(text) ?: return false
        setPowerMode(mode)
        val say = buildString {
            append(mode.label)
            append(" power mode. ")
            append(mode.description)
            append(" Existing Guard protection and opted-in location reminders ")
            append("stay enabled separately; they can still use power.")
        }
        // OFF shows the explanation without speaking it and clears the busy, speaking and
        // hands-free flags. Other modes speak the same text.
        if (mode == PowerMode.OFF) {
            pushFlora(say, true)
            update {
                it.copy(
                    busy = false,
                    status = idleStatus(it),
                    speaking = false,
                    reply = say,
                    handsFree = false,
                    handsFreeListening = false,
                )
            }
        } else {
            speakLine(say, Mood.IDLE)
        }
        return true
    }

    fun refreshLocationReminderService() {
        // This only takes effect while onScreen is true.
        if (onScreen) PerceptionService.current()?.finishLocationReminderRequest()
    }

    // Handles a spoken location-reminder command in its own turn.
    private fun handleLocationReminder(text: String): Boolean {
        val command = LocationReminderIntent.parse(text) ?: return false
        clearPendingTap()
        endHandsSession("location_reminder")
        // Keeping the job in turnJob lets the reminder turn be tracked like any other turn.
        turnJob = viewModelScope.launch { locationReminderTurn(command, this@FloraViewModel) }
        return true
    }

    // Fires when the keyword spotter hears the wake word. Mirrors a manual kick-off but is
    // deliberately passive: if anything is already in flight, ignore rather than barge in or
    // queue work.
    private fun onWakeDetected() {
        // In modes without background listening, a detection only shuts the spotter down. It is
        // not logged and cannot start a turn.
        if (!_ui.value.powerMode.backgroundListening) {
            wake.stop()
            return
        }
        convLog.event("wake_heard", "busy=${_ui.value.busy}")
        // wake_on = user consent (switch on); attentiveWakeAllowed() = an owner-attentive wake.
        val wakeSwitch = wakePrefs.getBoolean("wake_on", false)
        // A user who stopped listening is only woken when an attentive wake is allowed.
        if (!wakeUnavailable && micReady() &&
            (wakeSwitch || attentiveWakeAllowed()) &&
            (!listenControl.explicitStopped || attentiveWakeAllowed()) && !_ui.value.busy && !_ui.value.speaking &&
            !_ui.value.keyboardVisible && !mediaHandoffActive
        ) {
            // attentiveWakeAllowed() takes precedence, so an owner-attentive wake is labelled
            // owner_wake even when the wake switch is on.
            val trigger = if (attentiveWakeAllowed()) "owner_wake" else "wake"
            convLog.event("wake_accept", "trigger=$trigger switch=$wakeSwitch")
            // Close an open setup page before starting the turn so the live face shows.
            if (setupOpen) update { it.copy(closeSetupRequest = it.closeSetupRequest + 1) }
            startTurn(trigger = trigger)
        } else {
            // Not allowed to start: resume wake listening.
            resumeWakeIfAllowed()
        }
    }

    private fun micReady() =
        ContextCompat.checkSelfPermission(
            getApplication<Application>(), Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED

    // Starts a listening turn when LookGate decides a sustained look should open one.
    // Returns whether a turn is now running.
    private fun maybeLookToListen(dwellFrames: Int): Boolean {
        if (!_ui.value.powerMode.passiveSenses) return false
        val now = Clocks.elapsed()
        val s = _ui.value
        val fire = LookGate.shouldFire(
            s.lookToListen,
            dwellFrames,
            s.busy && s.mood == Mood.LISTENING,
            s.speaking,
            // Blocked while busy, typing, resting or explicitly stopped.
            s.busy || s.keyboardVisible || s.resting || listenControl.explicitStopped,
            mediaHandoffActive,
            micReady(),
            now,
            lastLookFireAt,
            0,
            own = onScreen && !setupOpen,
        )
        if (DevLog.on) Log.i(
            "FloraLook",
            "look-to-listen fire=$fire dwell=$dwellFrames onScreen=$onScreen enabled=${s.lookToListen} busy=${s.busy} " +
                "speaking=${s.speaking} mood=${s.mood} media=$mediaHandoffActive mic=${micReady()} sinceLastFireMs=${now - lastLookFireAt}",
        )
        if (!fire) return false
        // The timestamp moves only when a look actually fires. LookGate compares it with now, so
        // refused looks do not push back the next allowed fire.
        lastLookFireAt = now
        convLog.event(
            "look_fire",
            "owner=${s.ownerRecognised} face=${s.facePresent} dwell=$dwellFrames",
        )
        startTurn(trigger = "look")
        // startTurn may decline to start, so the result comes from the busy flag it leaves behind
        // rather than from fire.
        return _ui.value.busy
    }

    // Persists the natural-voice preference and applies it to speech output.
    fun setNaturalVoice(on: Boolean) {
        personaStore.setNaturalVoice(on)
        voice.preferNetworkVoice = on
        update { it.copy(naturalVoice = on) }
    }

    /**
     * Turning ChatGPT dictation off selects OFFLINE, and the result of setDictationProvider is
     * returned unchanged.
     */
    fun setChatGptDictation(on: Boolean): Boolean =
        setDictationProvider(if (on) DictationProvider.CHATGPT else DictationProvider.OFFLINE)

    // Ordinary media may only start when Guard holds no capture lease and native audio is closed.
    private fun prepareOrdinaryMedia(action: String): Boolean {
        if (guardCaptureLease) {
            update { it.copy(status = "Guard capture is active. Stop it in Guard before $action.") }
            return false
        }
        // A single stop attempt is made, then the flag is checked again. If native audio is still
        // open, the action is refused rather than letting phone media run alongside it.
        if (nativeAudioActive) stopSpeakingNow()
        if (nativeAudioActive) {
            update { it.copy(status = "Audio could not close safely. Restart Flora before using phone media.") }
            return false
        }
        return true
    }

    fun setNativeLiveVoice(on: Boolean) {
        // While Guard holds the capture lease, prepareOrdinaryMedia always returns false. It is
        // called here only to post its status message, and the voice mode is left unchanged.
        if (guardCaptureLease) {
            prepareOrdinaryMedia("changing voice mode")
            return
        }
        // Speech is stopped before the key check, so it also stops when enabling is refused for a
        // missing OpenAI key.
        stopSpeakingNow()
        if (on && !brainConfig.hasKey(CloudProvider.OPENAI)) {
            update {
                it.copy(
                    status = "Add an OpenAI API key under Brain for live voice. ChatGPT sign-in and OpenRouter are separate.",
                )
            }
            return
        }
        personaStore.setNativeLiveVoice(on)
        update { it.copy(nativeLiveVoice = on) }
    }

}
