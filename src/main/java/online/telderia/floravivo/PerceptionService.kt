/*
 * Runs a long-lived foreground service that owns the camera face pipeline, the body and power
 * sensors, hand gestures, Guard captures and location reminders, and turns their output into
 * PerceptionState snapshots and Reactions callbacks. onCreate initialises the senses once unless
 * the owner Stop is in force, and each onStartCommand re-reads the power mode, picks foreground
 * service types through startAsForeground and starts the senses that mode and those types allow.
 * onVision is the hub: each face result updates presence, the liveness window, the greeting,
 * adaptive learning and look-to-listen in that order. The camera interval is recomputed from three
 * reasons (no-face idle, look fast, gesture fast) under the instance lock. Owner and known-person
 * authority exists only while a fresh liveness window holds, and invalidateFaceAuthority withdraws
 * it whenever the camera, the person or the track changes.
 */
package online.telderia.floravivo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import online.telderia.floravivo.face.AdaptiveGate
import online.telderia.floravivo.face.FaceProfileEpoch
import online.telderia.floravivo.face.FaceRecognizer
import online.telderia.floravivo.face.FaceVision
import online.telderia.floravivo.face.LivenessGate
import online.telderia.floravivo.face.LookDispatch
import online.telderia.floravivo.face.LookGate
import online.telderia.floravivo.gesture.HandGestureSource
import online.telderia.floravivo.guard.GuardClient
import online.telderia.floravivo.guard.GuardMediaSession
import online.telderia.floravivo.guard.GuardPhotoCapture
import online.telderia.floravivo.guard.GuardPreviewCapture
import online.telderia.floravivo.guard.GuardStore
import online.telderia.floravivo.guard.GuardVideoCapture
import online.telderia.floravivo.senses.BodySense
import online.telderia.floravivo.senses.PowerSense
import online.telderia.floravivo.senses.SceneClassifier
import online.telderia.floravivo.senses.SenseClassifier
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.ArrayDeque

/**
 * The on-device awareness service. It runs in the foreground with a persistent notification and
 * feeds the face, body, power and gesture senses to the reaction layer.
 */
class PerceptionService : LifecycleService() {

    companion object {

        /**
         * Log tag for service lifecycle, power policy and foreground type messages.
         */
        private const val TAG = "PerceptionService"
        /**
         * One id shared by startForeground, notify and cancel, so every post replaces the same
         * ongoing notification.
         */
        private const val NOTIF_ID = 4201

        /**
         * Channel id created by ensureChannel and used by buildNotice; the channel must exist
         * before the first notice is built.
         */
        private const val CHANNEL_ID = "flora_awareness"

        /** Minimum gap between two known-person greetings. */
        private const val GREET_COOLDOWN_MS = 780_000L

        /** Re-arm the greeting only after this much real absence. */
        private const val GREET_REARM_ABSENCE_MS = 150_000L

        /** No face for this long counts as nobody present. */
        private const val ABSENCE_MS = 2_500L

        /** Adaptive learning needs this many consecutive high-confidence owner frames and this gap between learns. */
        private const val ADAPT_STREAK = 5
        /**
         * One minute between accepted adaptive learns; AdaptiveGate.decide compares it with the
         * time since lastAdaptiveAt.
         */
        private const val ADAPT_MIN_GAP_MS = 60_000L

        /** Gestures are only read while the owner was seen within this window. */
        private const val GESTURE_OWNER_WINDOW_MS = 10_000L
        /**
         * Log tag for gesture fast-cadence changes.
         */
        private const val GESTURE_TAG = "FloraGesture"

        /** Without a hand for this long, the gesture fast cadence is released on a faceless frame. */
        private const val HAND_GONE_CADENCE_MS = 2_000L

        /** Liveness samples older than this no longer count. */
        private const val LIVENESS_RECENT_MS = 4_000L
        /**
         * Hard cap on kept liveness samples; updateLiveness drops the oldest beyond 32 even when
         * they are still inside the 4 s window.
         */
        private const val LIVENESS_WINDOW_MAX = 32

        /**
         * Minimum spacing, in milliseconds, between two developer look-to-listen trace lines.
         */
        private const val LOOK_LOG_MIN_GAP_MS = 400L
        /**
         * Log tag for look-to-listen traces and the fired message.
         */
        private const val LOOK_TAG = "FloraLook"

        /**
         * Action carried by the notification's Stop PendingIntent; onStartCommand acts on it only
         * while OwnerStopState.enabled is true.
         */
        const val ACTION_STOP_OWNER = "online.telderia.floravivo.STOP_BY_OWNER_NOTIFICATION"

        /**
         * Boolean extra read in onStartCommand; true, or an intent without it being redelivered as
         * null, makes the start a background one with the camera off.
         */
        const val EXTRA_BACKGROUND = "online.telderia.floravivo.BACKGROUND_START"

        const val CHARGER_MIN_INTERVAL_MS = 150L

        const val BATTERY_MIN_INTERVAL_MS = 700L

        const val BATTERY_IDLE_MIN_INTERVAL_MS = 2_000L

        /** A foreground start first clears the owner Stop; a background start is refused while it is in force. */
        fun start(context: Context, background: Boolean = false) {
            // A foreground start must persist the cleared Stop first; when clear reports failure
            // the service is not started at all.
            if (!background) {
                if (!OwnerStopState.clear(context)) {
                    Log.w(TAG, "foreground start refused: owner Stop clear was not durable")
                    return
                }
            } else if (OwnerStopState.isStopped(context)) {
                Log.i(TAG, "owner Stop or cold-process gate: background start refused")
                return
            }
            // The intent carries only the background flag; onStartCommand derives camera
            // eligibility from it.
            val intent = Intent(context, PerceptionService::class.java)
                .putExtra(EXTRA_BACKGROUND, background)
            // Starting this way obliges the service to call startForeground promptly, which
            // initialiseService and onStartCommand do through startAsForeground.
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Stopping ends the service through the normal onDestroy teardown, without touching the
         * persisted owner Stop.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, PerceptionService::class.java))
        }

        /** The running instance, or null when the service is not initialised. */
        @Volatile
        private var instance: PerceptionService? = null
        /**
         * Set at the end of initialiseService and cleared in onDestroy; Volatile so callers on
         * other threads see the current instance.
         */
        fun current(): PerceptionService? = instance
    }

    /**
     * True between a successful prepareGuardCapture and finishGuardCapture; while set,
     * onStartCommand and setPowerMode leave the foreground types to the capture.
     */
    private var guardCapturePrepared = false
    /**
     * One thread serialises adaptive owner learning; it is shut down in onDestroy on both the
     * initialised and the refused path.
     */
    private val faceStoreExecutor = Executors.newSingleThreadExecutor()
    private val faceStoreDispatcher = faceStoreExecutor.asCoroutineDispatcher()

    /**
     * Chooses the notification text; CAMERA_LENT is posted when the vision callback reports the
     * camera is no longer held.
     */
    enum class NoticeState { CAMERA_ON, CAMERA_OFF, CAMERA_LENT }

    /**
     * Built on first use, from maybeReflect or the reflection loop.
     */
    private val reflection by lazy { ReflectionRunner(applicationContext) }
    private lateinit var body: BodySense
    /**
     * Persisted owner power mode, re-read in initialiseService and on every onStartCommand into
     * selectedPowerMode.
     */
    private val powerModeStore by lazy { PowerModeStore(applicationContext) }
    @Volatile private var selectedPowerMode: PowerMode = PowerMode.FULL
    /**
     * Written by the vision camera-held callback; while false, onVision and every liveness check
     * refuse face authority.
     */
    @Volatile private var cameraLivenessAvailable = false
    /**
     * True only after a non-background start; setPowerMode, location preparation and
     * finishGuardCapture request the camera only when it is set.
     */
    private var foregroundCameraEligible = false
    private lateinit var power: PowerSense
    /**
     * Turns frame labels into scene events, consulted only while sceneEnabled holds.
     */
    private val scene = SceneClassifier()

    // Heavy senses, built once the service is initialised.
    private lateinit var recognizer: FaceRecognizer
    /**
     * Lateinit like the other heavy senses; reading it on an instance refused by the owner Stop
     * throws, which is why onDestroy skips teardown in that case.
     */
    internal lateinit var vision: FaceVision
    private var guard: GuardClient? = null
    private var handGesture: HandGestureSource? = null
    /**
     * The state of the last built notice, so refreshNotice can repost the same camera state with
     * fresh text.
     */
    @Volatile private var lastNotice: NoticeState = NoticeState.CAMERA_OFF

    /**
     * The reaction layer; every call site uses a safe call, so a null value silently drops events.
     */
    @Volatile private var reactions: Reactions? = null

    /** Live look-to-listen and gesture switches, loaded from [PersonaStore] at start. */
    @Volatile private var lookEnabled = true
    /**
     * Default comes from the current Edition until initialiseService loads the saved switch.
     */
    @Volatile private var gestureEnabled = Edition.current.gestureCuesDefault

    /**
     * When false, updateLiveness needs no tracking id, and a face with no person key counts as
     * alive.
     */
    @Volatile
    var livenessEnabled = true
    /**
     * Monitor for every liveness field below; its version is captured by adaptive learning and the
     * expiry runnable and handed back to ifCurrent before either acts.
     */
    private val livenessSession = FaceProfileEpoch()
    /**
     * Samples ordered oldest first; only samples within LIVENESS_RECENT_MS of arrival and at most
     * LIVENESS_WINDOW_MAX of them are kept.
     */
    private val livenessWindow = ArrayDeque<LivenessGate.Sample>()
    /**
     * Main-looper handler that runs the single pending liveness expiry.
     */
    private val livenessExpiryHandler = Handler(Looper.getMainLooper())
    /**
     * The one pending expiry runnable; the runnable checks its own identity against this field so
     * a replaced expiry does nothing.
     */
    private var livenessExpiry: Runnable? = null
    /**
     * Tracking id of the face the current proof follows; a different id restarts the proof.
     */
    private var livenessTrackId: Int? = null
    /**
     * Either "owner", a trusted person's key, or null when no proof is running.
     */
    private var livenessPersonKey: String? = null
    /**
     * Result of the last LivenessGate evaluation; isOwnerCurrentlyFresh and adaptive learning both
     * require it.
     */
    private var livenessGranted = false
    /**
     * True when the subject of the current proof was recognised as the owner, not merely trusted.
     */
    private var currentStrictOwner = false
    /**
     * Created and started by syncLocationReminders while location monitoring is available, stopped
     * and dropped otherwise.
     */
    private var locationReminders: LocationReminderMonitor? = null
    /**
     * Set by prepareLocationReminders and cleared by finishLocationReminderRequest; while set,
     * startAsForeground asks for the location type.
     */
    private var locationReminderRequested = false

    // Far-past sentinel: nothing seen yet.
    @Volatile private var ownerishSeenAt = -2_305_843_009_213_693_952L
    /**
     * Turns per-frame hand position and thumbs score into a fired gesture.
     */
    private val gestureFuse = GestureFuse()
    /**
     * Decides from hand presence whether the gesture fast cadence should hold.
     */
    private val handCadence = HandCadenceGate()
    /**
     * Time of the last hand signal with a hand position; a faceless frame releases gesture cadence
     * only once this is older than HAND_GONE_CADENCE_MS.
     */
    private var lastHandAt = -2_305_843_009_213_693_952L

    private val greeted = AtomicBoolean(false) // true while the known person is present
    /**
     * Time of the last frame containing any face; drives greeting re-arm and the absence rules.
     */
    @Volatile
    private var lastSeenAt = -2_305_843_009_213_693_952L
    /**
     * Time of the last greeting; a new one needs more than GREET_COOLDOWN_MS since then.
     */
    @Volatile
    private var lastGreetAt = -2_305_843_009_213_693_952L

    /** When the owner's live face was last seen. */
    @Volatile
    private var ownerSeenAt = -2_305_843_009_213_693_952L

    /**
     * Consecutive high-confidence owner frames as counted by AdaptiveGate; zeroed on faceless
     * frames, revocation and liveness loss.
     */
    @Volatile
    private var highConfStreak = 0

    /**
     * Time of the last accepted adaptive learn, checked against ADAPT_MIN_GAP_MS.
     */
    @Volatile
    private var lastAdaptiveAt = -2_305_843_009_213_693_952L

    /**
     * Running hold of qualifying looks; heldMs drops to 0 when the hold has decayed.
     */
    private var lookHeld = LookGate.HeldState()

    /**
     * Guards the single listen attempt per hold; reset whenever the hold ends.
     */
    private val lookDispatch = LookDispatch()

    /** Qualifying look frames accumulated in the current hold. */
    private var lookDwell = 0

    /** True while a qualifying owner look keeps the camera on the fast cadence. */
    @Volatile
    private var lookFastCadence = false

    /** True while a hand in view keeps the camera on the fast cadence. */
    @Volatile
    private var gestureFastCadence = false

    /** Set when the owner stops Flora from the notification. */
    @Volatile
    private var stoppedByOwner = false
    /**
     * Set only during teardown; once true, postNotice and startAsForeground do nothing.
     */
    @Volatile
    private var noticeClosed = false

    /** Set when the service was created while the owner Stop was in force and so never initialised. */
    @Volatile
    private var refusedByOwnerStop = false

    /** True while nobody is in frame and the camera runs on the idle cadence. */
    @Volatile
    private var noFaceIdle = false

    /**
     * Mirrors the power mode's scene permission for the current charging state; onVision skips
     * scene labels when false.
     */
    @Volatile
    private var sceneEnabled = true

    /**
     * Time of the last developer look trace, for lookLog's throttle.
     */
    private var lastLookLogAt = -2_305_843_009_213_693_952L

    /**
     * Label of the accepted foreground attempt: "full", "camera", "microphone", "lite", or "none"
     * when not in the foreground; callers start the camera only for full or camera.
     */
    @Volatile
    var fgsMode: String = "none"
        /**
         * Written only by startAsForeground and onDestroy.
         */
        private set
    /**
     * Whether the accepted foreground type lets a Guard recording use the microphone; always true
     * below API R.
     */
    private var fgsMicrophone = false
    /**
     * Whether the accepted foreground type included location.
     */
    @Volatile
    var fgsLocation = false
        private set

    /**
     * Needs a foreground service and the location permission; from API Q on, a location-typed
     * foreground service must also have been granted.
     */
    val locationMonitoringAvailable: Boolean
        get() = fgsMode != "none" &&
            LocationReminderController.locationAllowed(this) &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || fgsLocation)

    /**
     * Replaces the reaction layer; null stops all callbacks without stopping sensing.
     */
    fun setReactions(r: Reactions?) {
        reactions = r
    }

    /** Apply and persist the owner's power mode. */
    fun setPowerMode(mode: PowerMode) {
        // The mode is persisted before anything else, so a later onStartCommand reads the new
        // value.
        powerModeStore.mode = mode
        selectedPowerMode = mode
        // During a Guard capture only the media session is stopped and the senses paused;
        // foreground types are left alone and the capture's end decides the camera.
        if (guardCapturePrepared) {
            GuardMediaSession.stop()
            pausePassiveSenses()
            applyPowerPolicy(power.isCharging())
            return
        }
        // Sensors are released before retyping the foreground service so no camera or body
        // listener outlives a mode without passive senses.
        if (!mode.passiveSenses) pausePassiveSenses()
        val cameraEligible = foregroundCameraEligible
        // False means the service is stopped, closing or refused; then nothing is restarted, but
        // cadence, location and notice are still refreshed below.
        if (startAsForeground(
                cameraWanted = cameraEligible && mode.passiveSenses,
            )
        ) {
            if (mode.passiveSenses) {
                body.start()
                // A "lite" result means the camera type was refused, so vision must not start even
                // though the camera was wanted.
                if (cameraEligible && fgsMode != "lite") {
                    vision.start(this)
                    vision.ensureRunning()
                }
            }
        }
        // Cadence and scene gate follow the new mode whether or not the foreground call succeeded.
        applyPowerPolicy(power.isCharging())
        syncLocationReminders()
        refreshNotice()
        Log.i(TAG, "owner power mode=${mode.name} passiveSenses=${mode.passiveSenses}; Guard settings retained")
    }

    /**
     * Releases camera and body sensors and forgets every look, gesture and owner timestamp, so
     * nothing carries over when passive sensing returns.
     */
    private fun pausePassiveSenses() {
        // Cleared first so any face result still in flight is refused by onVision's camera check.
        cameraLivenessAvailable = false
        invalidateFaceAuthority()
        vision.stop()
        body.stop()
        lookHeld = LookGate.HeldState()
        lookDispatch.reset()
        lookDwell = 0
        lookFastCadence = false
        gestureFastCadence = false
        handCadence.reset()
        gestureFuse.reset()
        // Back to the far-past sentinel, which closes the gesture owner window at once.
        ownerishSeenAt = -2_305_843_009_213_693_952L
        reactions?.onOwnerWakeAttention(false)
        // Replaces the whole snapshot rather than copying it, so every field except enrolment and
        // charging returns to its default.
        PerceptionState.update {
            PerceptionState.Snapshot(faceEnrolled = recognizer.isEnrolled(), charging = power.isCharging())
        }
    }

    /** Location reminders are an owner opt-in and are not part of paused passive perception. */
    fun prepareLocationReminders(): Boolean {
        // The flag makes LocationServiceDemand.required ask for the location type on the next
        // startAsForeground call.
        locationReminderRequested = true
        if (!startAsForeground(
                cameraWanted = foregroundCameraEligible && selectedPowerMode.passiveSenses,
            )
        ) {
            // Syncing even on failure lets a monitor from an earlier foreground state be stopped.
            syncLocationReminders()
            return false
        }
        syncLocationReminders()
        // True only when the foreground service actually carries what location monitoring needs.
        return locationMonitoringAvailable
    }

    /**
     * Re-entering the foreground without the request flag lets the location type drop when nothing
     * else demands it.
     */
    fun finishLocationReminderRequest() {
        locationReminderRequested = false
        startAsForeground(
            cameraWanted = foregroundCameraEligible && selectedPowerMode.passiveSenses,
        )
        syncLocationReminders()
        refreshNotice()
    }

    /**
     * Builds the monitor once and calls start on every sync while monitoring is available;
     * otherwise stops and discards it.
     */
    private fun syncLocationReminders() {
        if (locationMonitoringAvailable) {
            val monitor = locationReminders ?: LocationReminderMonitor(
                applicationContext,
                { Log.i(TAG, "location reminder notification delivered") },
                { message -> Log.i(TAG, message) },
            ).also { locationReminders = it }
            monitor.start()
        } else {
            locationReminders?.stop()
            locationReminders = null
        }
    }

    /** Unreadable reminder storage pauses reminders instead of crashing the service. */
    private fun locationRemindersPending(): Boolean =
        LocationServiceDemand.pending(
            read = { LocationReminderStore(this).hasPending() },
            unreadable = { Log.w(TAG, "Location reminders paused: saved reminder data is unreadable") },
        )

    fun setLookToListenEnabled(on: Boolean) {
        // Turning looks off clears dwell and dispatch here; the hold and its fast cadence are
        // cleared by the next face frame through resetLookDwell.
        lookEnabled = on
        if (!on) {
            lookDwell = 0
            lookDispatch.reset()
        }
    }

    /** Live gesture switch. It changes only sensor processing, not perception lifetime. */
    fun setGesturesEnabled(on: Boolean) {
        // Turning gestures off drops any partial gesture and the hand's hold on the fast cadence.
        gestureEnabled = on
        if (!on) {
            gestureFuse.reset()
            handCadence.reset()
            releaseGestureFastCadence()
        }
    }

    internal fun onHandSignal(signal: HandGestureSource.Signal) {
        // Order matters: mode and switch first, then the owner window, so no hand data from a
        // non-owner reaches the cadence or the fuse.
        if (!selectedPowerMode.passiveSenses || !gestureEnabled) return
        val nowMs = Clocks.elapsed()
        // Example: owner-ish face last at 100 000 ms and a signal at 111 000 ms gives 11 000 > 10
        // 000, so the signal is dropped.
        if (nowMs - ownerishSeenAt > GESTURE_OWNER_WINDOW_MS) return // not the owner at the camera
        // Only signals with a hand position refresh lastHandAt; empty signals let it age.
        if (signal.handX != null) lastHandAt = nowMs
        // handCadence decides each signal whether the hand still holds the fast cadence.
        if (handCadence.onSignal(signal.handX != null)) forceGestureFastCadence()
        else releaseGestureFastCadence()

        // The fuse returns a gesture only when its frames complete one; otherwise null and nothing
        // fires.
        gestureFuse.onFrame(signal.handX, signal.thumbsScore)?.let {
            // The cadence gate is told a gesture fired before the reaction runs.
            handCadence.onGestureFired()
            reactions?.onGesture(it)
        }
    }

    /**
     * Every cadence change is synchronised on the service, so a reason flag and the interval it
     * implies always change together.
     */
    @Synchronized
    private fun forceGestureFastCadence() {
        if (gestureFastCadence) return
        gestureFastCadence = true
        // Idle backoff is cleared so the fast interval is not computed as absent.
        noFaceIdle = false
        updateVisionCadence()
        Log.i(GESTURE_TAG, "gesture fast-cadence ON: minIntervalMs=${vision.minIntervalMs} (hand in view)")
    }

    /** Drop the gesture reason; the fast cadence stays while a look still holds it. */
    @Synchronized
    private fun releaseGestureFastCadence() {
        if (!gestureFastCadence) return
        gestureFastCadence = false
        // While the look still holds fast cadence the interval is already fast, so no recompute or
        // log is needed.
        if (lookFastCadence) return
        updateVisionCadence()
        Log.i(GESTURE_TAG, "gesture fast-cadence OFF: minIntervalMs=${vision.minIntervalMs} (hand gone)")
    }

    /** Re-arm the known-person greeting. When [suppressNow] is true the greeting stays spent and its cooldown restarts. */
    fun rearmGreeting(suppressNow: Boolean = false) {
        // greeted true means the greeting is spent; suppressNow=true also restarts the 780 s
        // cooldown from now.
        greeted.set(suppressNow)
        if (suppressNow) lastGreetAt = Clocks.elapsed()
    }

    /** Re-sync the enrolled flag after an enrol or forget. */
    fun refreshEnrolled() {
        // Copies the current snapshot with only the enrolled flag changed.
        PerceptionState.update { s -> s.copy(faceEnrolled = recognizer.isEnrolled()) }
    }

    /**
     * Forgets every face-derived timestamp and grant and publishes a snapshot with no face, no
     * owner and no enrolment.
     */
    fun resetOwnerSession() {
        ownerSeenAt = -2_305_843_009_213_693_952L
        ownerishSeenAt = -2_305_843_009_213_693_952L
        lastSeenAt = -2_305_843_009_213_693_952L
        highConfStreak = 0
        invalidateFaceAuthority()
        resetLookDwell()
        gestureFuse.reset()
        handCadence.reset()
        lastHandAt = -2_305_843_009_213_693_952L
        releaseGestureFastCadence()
        // Passing false makes the next recognised arrival greet, subject to the cooldown.
        rearmGreeting(false)
        PerceptionState.update { previous ->
            previous.copy(
                facePresent = false,
                ownerRecognised = false,
                knownPresent = false,
                faceEnrolled = false,
                gazeTarget = GazeMath.Target.CENTER,
                lastSimilarity = 0f,
                personName = null,
            )
        }
    }

    /**
     * True while the greeting for the current presence has been spent.
     */
    fun isGreeted(): Boolean = greeted.get()

    /**
     * Marks the greeting unspent without touching the cooldown timestamp.
     */
    fun clearGreeted() { greeted.set(false) }

    /** The one cadence rule: the power mode picks the camera and scene intervals from the current reasons. */
    @Synchronized
    private fun updateVisionCadence(charging: Boolean = power.isCharging()) {
        vision.minIntervalMs = selectedPowerMode.visionInterval(
            charging = charging,
            absent = noFaceIdle,
            lookFast = lookFastCadence,
            gestureFast = gestureFastCadence,
        )
        recognizer.sceneIntervalMs = PerceptionCadence.sceneInterval(
            absent = noFaceIdle,
            lookFast = lookFastCadence,
            gestureFast = gestureFastCadence,
        )
    }

    /** Apply and log the power-aware cadence and scene gate. */
    @Synchronized
    private fun applyPowerPolicy(charging: Boolean) {
        // Clearing idle here means the next faceless frame past ABSENCE_MS re-enters idle under
        // the new policy.
        noFaceIdle = false
        // Scene analysis may be allowed only while charging, depending on the mode; the recogniser
        // is told at once.
        sceneEnabled = selectedPowerMode.sceneAllowed(charging)
        recognizer.setSceneEnabled(sceneEnabled)
        updateVisionCadence(charging)
        Log.i(TAG, "power policy: charging=$charging minIntervalMs=${vision.minIntervalMs} scene=$sceneEnabled")
    }

    /** Nobody in frame: slow the analysis down, unless a look or a hand still holds the fast cadence. */
    @Synchronized
    private fun applyNoFaceIdleBackoff() {
        // Entered once per absence; repeated faceless frames return here without recomputing or
        // logging.
        if (noFaceIdle) return
        // A look or a hand in view keeps the fast interval even with no face.
        if (lookFastCadence || gestureFastCadence) return
        noFaceIdle = true
        updateVisionCadence()
        Log.i(TAG, "no-face idle backoff: minIntervalMs=${vision.minIntervalMs} (nobody present; charging=${power.isCharging()})")
    }

    /** A face returned: restore the normal rate. A no-op once cleared. */
    @Synchronized
    private fun restoreFaceCadence() {
        // Only the first face after idle recomputes; later faces return at once.
        if (!noFaceIdle) return
        noFaceIdle = false
        updateVisionCadence()
        Log.i(TAG, "no-face idle backoff cleared: minIntervalMs=${vision.minIntervalMs} (face present)")
    }

    /** A plug/unplug edge: retune cadence and scene gate, maybe reflect, and publish the state. */
    internal fun onPowerEdge(charging: Boolean) {
        // Cadence first, then reflection, then the published state, then the reaction, so the
        // reaction sees charging already in PerceptionState.
        applyPowerPolicy(charging)
        maybeReflect(charging)
        PerceptionState.update { it.copy(charging = charging) }
        reactions?.onPowerChange(charging)
    }

    /**
     * Reflection runs off the main thread and is skipped in modes without passive senses;
     * runCatching keeps a failure from ending lifecycleScope.
     */
    private fun maybeReflect(charging: Boolean) {
        if (!selectedPowerMode.passiveSenses) return
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching { reflection.maybeRun(charging) }
        }
    }

    /** Start the Guard client once; its events go to the log and the conversation log. */
    private fun startGuard() {
        // Idempotent: onStartCommand calls this on every start, but only the first creates a
        // client.
        if (guard != null) return
        val convLog = ConvLog(applicationContext)
        // Each Guard event is logged and also written to the conversation log; a write failure is
        // ignored.
        val client = GuardClient(applicationContext) { tag, detail ->
            Log.i(TAG, "$tag: $detail")
            runCatching { convLog.event(tag, detail) }
        }
        // The client runs in lifecycleScope, so it is also cancelled when the service is
        // destroyed.
        client.start(lifecycleScope)
        guard = client
    }

    /**
     * Armed means a stored Guard state whose pinned flag is true; a missing or unreadable store
     * counts as not armed.
     */
    private fun guardArmed(): Boolean =
        runCatching { GuardStore(applicationContext).state()?.pinned == true }.getOrDefault(false)

    /** Every 30 min while the service lives, give the reflection runner a chance to run. */
    @Volatile
    private var reflectLoopStarted = false
    /**
     * The flag makes repeated onStartCommand calls start one loop; it lives until lifecycleScope
     * is cancelled at destroy.
     */
    private fun startReflectLoop() {
        if (reflectLoopStarted) return
        reflectLoopStarted = true
        lifecycleScope.launch(Dispatchers.IO) {
            while (true) {
                runCatching {
                    // The mode is re-checked each round, so a paused mode skips reflection without
                    // ending the loop.
                    if (selectedPowerMode.passiveSenses) reflection.maybeRun(power.isCharging())
                }
                // 30 × 60 000 ms = 1 800 000 ms between attempts.
                delay(30 * 60_000L)
            }
        }
    }

    internal fun onBodyEvent(ev: SenseClassifier.Event) {
        // Body events are dropped entirely while passive senses are paused.
        if (!selectedPowerMode.passiveSenses) return
        reactions?.onBody(ev)
    }

    internal fun onVision(res: FaceRecognizer.Result) {
        // Each frame result ends in exactly one of three branches; which Snapshot fields and
        // grants change depends on the result type.
        if (!selectedPowerMode.passiveSenses) return
        // This check runs before any branch, so a frame captured while the camera was lent can
        // never set owner or known state.
        if (!cameraLivenessAvailable) {
            // Without the camera held, no frame may grant face authority.
            invalidateFaceAuthority()
            return
        }
        // Scene labels are processed for every result type, including frames without a face.
        if (sceneEnabled) scene.onLabels(res.labels).forEach { reactions?.onScene(it) }
        when (res) {
            is FaceRecognizer.Result.NoFace, is FaceRecognizer.Result.LowQuality -> {
                invalidateFaceAuthority()
                val now = Clocks.elapsed()
                highConfStreak = 0
                onLookNonQualifyingFrame(now)
                // Example: lastSeenAt 10 000 ms and now 13 000 ms gives 3 000 > 2 500, so liveness
                // resets and idle starts, but 3 000 < 150 000 keeps the greeting spent.
                val faceGone = now - lastSeenAt
                if (faceGone > GREET_REARM_ABSENCE_MS) {
                    greeted.set(false) // gone long enough → next arrival greets fresh
                }
                if (faceGone > ABSENCE_MS) {
                    resetLiveness()
                    // The gesture fast cadence is released only when the hand too has been gone
                    // over 2 s; otherwise idle backoff below does nothing.
                    if (gestureFastCadence && now - lastHandAt > HAND_GONE_CADENCE_MS) releaseGestureFastCadence()
                    applyNoFaceIdleBackoff()
                }
                if (faceGone > ABSENCE_MS) {
                    // Returning the same snapshot when nothing changes avoids publishing a copy on
                    // every empty frame.
                    PerceptionState.update { s ->
                        if (!s.facePresent && !s.ownerRecognised && !s.knownPresent && s.gazeTarget == GazeMath.Target.CENTER) s
                        else s.copy(facePresent = false, ownerRecognised = false, knownPresent = false, gazeTarget = GazeMath.Target.CENTER, personName = null)
                    }
                }
            }
            is FaceRecognizer.Result.FaceButNotEnrolled -> {
                // An unenrolled face counts as presence but carries no authority.
                invalidateFaceAuthority()
                lastSeenAt = Clocks.elapsed()
                restoreFaceCadence()
                onLookNonQualifyingFrame(Clocks.elapsed())
                // The gaze target follows the face box in frame coordinates.
                val target = gazeFor(res.box, res.frameW, res.frameH)
                PerceptionState.update { s ->
                    s.copy(facePresent = true, ownerRecognised = false, knownPresent = false, faceEnrolled = recognizer.isEnrolled(), gazeTarget = target, personName = null)
                }
            }
            is FaceRecognizer.Result.Match -> {
                // A match refreshes presence and cadence before liveness is checked, so even a
                // non-live face keeps the camera at the face rate.
                lastSeenAt = Clocks.elapsed()
                restoreFaceCadence()
                // Detection and embedding times are summed into the snapshot's timing field.
                val embedMs = res.detectMs + res.embedMs
                // Liveness must be updated before the owner timestamps below, because both depend
                // on its result.
                val alive = updateLiveness(res)
                // ownerSeenAt records a live owner of any grant strength.
                if (res.isOwner && alive) ownerSeenAt = Clocks.elapsed()
                // The gesture owner window needs a live owner with grant at least 0.38; weaker
                // matches do not open gestures.
                if (alive && res.isOwner && res.ownerGrant >= 0.38f) ownerishSeenAt = Clocks.elapsed()
                // Known means a trusted match that carries a name.
                val known = res.trusted && res.name != null
                val target = gazeFor(res.box, res.frameW, res.frameH)
                // These arguments are positional, matched to the Snapshot parameter order rather
                // than by name.
                PerceptionState.update { s ->
                    s.copy(
                        true,
                        res.isOwner && alive,
                        known && alive,
                        recognizer.isEnrolled(),
                        target,
                        embedMs,
                        res.similarity,
                        if (known && alive) res.name else null,
                    )
                }
                // Greet once per presence, and never again within the cooldown.
                val now = Clocks.elapsed()
                // Example: lastGreetAt 0 and now 700 000 ms gives 700 000, not over 780 000, so no
                // greeting even if greeted is false; compareAndSet makes only one thread greet per
                // presence.
                if (known && alive && now - lastGreetAt > GREET_COOLDOWN_MS && greeted.compareAndSet(false, true)) {
                    lastGreetAt = now
                    reactions?.onKnownPersonGreet(res.name, res.isOwner)
                }
                // A non-live match breaks the learning streak.
                if (alive) maybeAdaptiveLearn(res)
                else highConfStreak = 0
                // Look-to-listen runs last, after presence, greeting and learning are settled for
                // the frame.
                updateLookToListen(res, alive)
            }
        }
    }

    /** Look-to-listen: broadcast the qualify state every frame, accumulate the hold, and fire one listen attempt. */
    private fun updateLookToListen(res: FaceRecognizer.Result.Match, alive: Boolean) {
        // The face's share of the frame, compared with 0.07 below as the nearness test.
        val frac = LookGate.faceFraction(res.box.width(), res.box.height(), res.frameW, res.frameH)
        // Only a live, recognised owner can qualify for look-to-listen.
        val ownerForLook = LookGate.automaticOwner(res.isOwner, alive)
        // LookGate applies the pose, eye and size limits; qualifyBlockReason repeats them only to
        // name a failure in logs.
        val qualifies = LookGate.qualifies(
            ownerForLook,
            res.eulerY,
            res.eulerX,
            res.eyeOpen,
            frac,
            minFaceFraction = 0.07f,
        )
        val nowMs = Clocks.elapsed()

        // Attention is reported every match frame even while look-to-listen is off.
        reactions?.onOwnerAttention(qualifies, nowMs)
        reactions?.onOwnerWakeAttention(qualifies)

        if (!lookEnabled) {
            // Look-to-listen is off: attention is still reported, but no hold accumulates.
            resetLookDwell()
            return
        }

        // The hold grows while looks qualify and decays on misses; heldMs falls to 0 when it has
        // ended.
        lookHeld = LookGate.updateHeld(lookHeld, qualifies, nowMs)
        // Each qualifying frame adds one to dwell and holds the fast camera interval.
        if (qualifies) { lookDwell++; forceLookFastCadence() }

        lookLog(if (qualifies) "qualify OK" else "no-qualify: ${qualifyBlockReason(res, frac, ownerForLook)}", res, alive, frac, lookDwell, lookHeld.heldMs)

        // A decayed hold clears the dispatch, the dwell and the look's hold on the fast cadence,
        // so the next look starts from zero.
        if (lookHeld.heldMs == 0L) {
            lookDispatch.reset()
            releaseLookFastCadence()
            lookDwell = 0
        }

        // lookDispatch decides whether to run the block for this hold; the block returns whether
        // the listen was accepted, and false when no reaction layer is set.
        lookDispatch.attempt(
            qualifies && LookGate.reached(lookHeld),
            nowMs,
        ) {
            Log.i(LOOK_TAG, "LOOK FIRED held=${lookHeld.heldMs}ms>=600ms (frames=$lookDwell) -> requesting listen acceptance")
            reactions?.onLookToListen(lookDwell) ?: false
        }
    }

    /** Name the check that blocked this frame's look-to-listen. */
    private fun qualifyBlockReason(res: FaceRecognizer.Result.Match, faceFrac: Float, ownerForLook: Boolean): String = when {
        // Checks run in order: owner, yaw, pitch, eyes, size; a frame failing none of these
        // reports "unknown".
        !ownerForLook -> if (!res.isOwner) "owner-not-recognised" else "owner-not-live"
        kotlin.math.abs(res.eulerY) > 45f ->
            "yaw ${"%.0f".format(res.eulerY)}>45"
        kotlin.math.abs(res.eulerX) > 45f ->
            "pitch ${"%.0f".format(res.eulerX)}>45"
        res.eyeOpen != null && res.eyeOpen < 0.4f -> "eyes ${"%.2f".format(res.eyeOpen)}<0.4"
        faceFrac < 0.07f -> "too-far ${"%.2f".format(faceFrac)}<0.07"
        else -> "unknown"
    }

    /** Developer look-to-listen trace, throttled to one line per [LOOK_LOG_MIN_GAP_MS]. */
    private fun lookLog(what: String, res: FaceRecognizer.Result.Match, alive: Boolean, faceFrac: Float, dwell: Int, heldMs: Long = 0L) {
        // Tracing is off unless DevLog is on; example: last line at 1 000 ms and now 1 300 ms
        // gives 300 < 400, so this frame is skipped.
        if (!DevLog.on) return
        val now = Clocks.elapsed()
        if (now - lastLookLogAt < LOOK_LOG_MIN_GAP_MS) return
        lastLookLogAt = now
        val owner = res.isOwner
        val bestOwner = res.bestIsOwner
        val grant = "%.2f".format(res.ownerGrant)
        val yaw = "%.1f".format(res.eulerY)
        val pitch = "%.1f".format(res.eulerX)
        val eye = res.eyeOpen?.let { "%.2f".format(it) } ?: "n/a"
        val proximity = "%.2f".format(faceFrac)
        Log.i(LOOK_TAG, "$what | faceSeen=true owner=$owner bestIsOwner=$bestOwner grant=$grant live=$alive eulerY=$yaw eulerX=$pitch eye=$eye faceFrac=$proximity dwell=$dwell/6 held=${heldMs}ms/600ms cadenceMs=${vision.minIntervalMs} lookFast=$lookFastCadence lookThr[currentOwnerAndLive=true near>=0.07 cone<=45 eye>=0.4 hyst=500ms]")
    }

    /** Clear the look hold, its dwell and dispatch, and the look fast cadence. */
    private fun resetLookDwell() {
        // Used whenever looks are off or authority is revoked, so no partial hold survives.
        lookDwell = 0
        lookHeld = LookGate.HeldState()
        lookDispatch.reset()
        releaseLookFastCadence()
    }

    /** A frame without a qualifying owner look: report no attention and let the hold decay. */
    private fun onLookNonQualifyingFrame(nowMs: Long) {
        // Attention is reported false even while look-to-listen is off.
        reactions?.onOwnerAttention(false, nowMs)
        reactions?.onOwnerWakeAttention(false)
        if (!lookEnabled) return
        // A missing look decays the hold instead of clearing it, so a short dropout can keep the
        // hold.
        lookHeld = LookGate.updateHeld(lookHeld, false, nowMs)
        if (lookHeld.heldMs == 0L) {
            lookDispatch.reset()
            lookDwell = 0
            releaseLookFastCadence()
        }
    }

    @Synchronized
    private fun forceLookFastCadence() {
        if (lookFastCadence) return
        lookFastCadence = true
        // A qualifying look overrides idle backoff, like a hand does.
        noFaceIdle = false
        updateVisionCadence()
        Log.i(LOOK_TAG, "look fast-cadence ON: minIntervalMs=${vision.minIntervalMs} (active owner look)")
    }

    /** Drop the look reason; the fast cadence stays while a hand still holds it. */
    @Synchronized
    private fun releaseLookFastCadence() {
        if (!lookFastCadence) return
        lookFastCadence = false
        // A hand still holds the fast interval, so nothing is recomputed.
        if (gestureFastCadence) return
        updateVisionCadence()
        Log.i(LOOK_TAG, "look fast-cadence OFF: minIntervalMs=${vision.minIntervalMs} (look ended)")
    }

    /** Map the face box to a gaze target; CENTER until frame geometry is known. */
    private fun gazeFor(box: Rect, frameW: Int, frameH: Int): GazeMath.Target =
        if (frameW > 0 && frameH > 0)
            /**
             * Box edges are passed as floats with the frame size; zero or negative frame sizes
             * fall back to CENTER.
             */
            GazeMath.targetForFaceLoopFrame(box.left.toFloat(), box.top.toFloat(), box.right.toFloat(), box.bottom.toFloat(), frameW, frameH)
        else GazeMath.Target.CENTER

    /**
     * Liveness is cleared before the revocation is published, so no check in between sees a stale
     * grant.
     */
    private fun invalidateFaceAuthority() {
        resetLiveness()
        publishFaceAuthorityRevoked()
    }

    /** Withdraw every owner/known grant derived from the face. */
    private fun publishFaceAuthorityRevoked() {
        // Every owner timestamp, the learning streak and the look hold are cleared, then listeners
        // and the snapshot are told.
        ownerSeenAt = -2_305_843_009_213_693_952L
        ownerishSeenAt = -2_305_843_009_213_693_952L
        highConfStreak = 0
        resetLookDwell()
        reactions?.onOwnerAttention(false, Clocks.elapsed())
        reactions?.onOwnerWakeAttention(false)
        PerceptionState.update { it.copy(
            ownerRecognised = false,
            knownPresent = false,
            personName = null,
        ) }
    }

    /** True while a live, fresh, strictly recognised owner face holds the liveness grant. */
    fun isOwnerCurrentlyFresh(): Boolean = synchronized(livenessSession) {
        // Every condition must hold; example: newest sample at 20 000 ms and now 24 500 ms gives 4
        // 500, outside 0..4 000, so the owner is not fresh.
        val nowMs = SystemClock.elapsedRealtime()
        val observedAt = livenessWindow.lastOrNull()?.timeMs
        cameraLivenessAvailable &&
            selectedPowerMode.passiveSenses &&
            currentStrictOwner &&
            livenessPersonKey == "owner" &&
            livenessGranted &&
            (!livenessEnabled || livenessTrackId != null) &&
            observedAt != null &&
            nowMs - observedAt in 0..LIVENESS_RECENT_MS &&
            LivenessGate.isLive(
                livenessWindow.toList(),
                livenessEnabled,
                windowMs = LIVENESS_RECENT_MS,
                nowMs = nowMs,
            )
    }

    /** Learn the owner's face on a gated high-confidence streak, off the main thread, only if the same live owner session still holds. */
    private fun maybeAdaptiveLearn(res: FaceRecognizer.Result.Match) {
        // AdaptiveGate returns both the next streak and whether to learn; the streak is stored
        // even when the learn is refused.
        val now = Clocks.elapsed()
        val decision = AdaptiveGate.decide(
            res.isOwner,
            res.similarity,
            recognizer.adaptiveThreshold,
            highConfStreak,
            ADAPT_STREAK,
            now,
            lastAdaptiveAt,
            ADAPT_MIN_GAP_MS,
        )
        highConfStreak = decision.nextStreak
        if (!decision.accept) return
        // Embedding and similarity are captured from this frame before switching threads.
        val emb = res.embedding
        val sim = res.similarity
        lastAdaptiveAt = now
        // The profile version at decision time is passed to adaptiveLearnOwner together with the
        // embedding.
        val profileVersion = recognizer.profileVersion
        // The liveness session version at decision time; a session reset before the coroutine runs
        // makes ifCurrent skip the learn.
        val continuityVersion = livenessSession.version
        lifecycleScope.launch(faceStoreDispatcher) {
            livenessSession.ifCurrent(continuityVersion) {
                val nowMs = SystemClock.elapsedRealtime()
                val observedAt = livenessWindow.lastOrNull()?.timeMs
                // Time has passed on the executor, so the live owner conditions are checked again
                // before learning.
                if (selectedPowerMode.passiveSenses &&
                    cameraLivenessAvailable &&
                    observedAt != null &&
                    nowMs - observedAt in 0..LIVENESS_RECENT_MS &&
                    livenessPersonKey == "owner" &&
                    livenessGranted &&
                    LivenessGate.isLive(
                        livenessWindow.toList(),
                        livenessEnabled,
                        windowMs = LIVENESS_RECENT_MS,
                        nowMs = nowMs,
                    )
                ) {
                    recognizer.adaptiveLearnOwner(emb, sim, profileVersion)
                }
            }
        }
    }

    /** Enter the foreground with the richest service type the platform accepts, falling back step by step. */
    @Synchronized
    private fun startAsForeground(
        stopOnFail: Boolean = true,
        cameraWanted: Boolean = true,
        microphoneWanted: Boolean = false,
    ): Boolean {
        // A closing, owner-stopped or refused service never re-enters the foreground.
        if (noticeClosed || stoppedByOwner || refusedByOwnerStop) return false
        // The channel has to exist before the notification is posted through startForeground.
        ensureChannel()
        val notice = buildNotice(
            if (cameraWanted) NoticeState.CAMERA_ON else NoticeState.CAMERA_OFF,
        )
        // Before Android 10 there are no service types to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return try {
                ServiceCompat.startForeground(
                    this,
                    NOTIF_ID,
                    notice,
                    0,
                )
                fgsMode = if (cameraWanted) "full" else "lite"
                // Below API Q there is no microphone type to request, so recording is treated as
                // allowed.
                fgsMicrophone = true
                fgsLocation = false
                true
            } catch (e: Exception) {
                Log.w(TAG, "legacy startForeground refused: ${e.javaClass.simpleName}")
                fgsMode = "none"
                fgsMicrophone = false
                fgsLocation = false
                // With stopOnFail false the caller keeps the service running outside the
                // foreground.
                if (stopOnFail) stopSelf()
                false
            }
        }

        // The special-use type exists only from API UPSIDE_DOWN_CAKE; below it the value is 0.
        val specialUseType =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            } else 0
        // The microphone type is requested only from API R on.
        val microphoneType =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0
        // Location is added only when Guard, a pending request or saved reminders demand it and
        // the permission is held.
        val locationType =
            if (LocationServiceDemand.required(guardArmed(), locationReminderRequested, locationRemindersPending()) &&
                LocationReminderController.locationAllowed(this)
            ) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0
        // Attempts run from richest to leanest; example with camera wanted and no microphone:
        // full, camera, lite.
        val requestedTypes = if (cameraWanted) {
            listOf(
                "full" to (ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or microphoneType or specialUseType),
                "camera" to (specialUseType or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA),
            ) +
                (if (microphoneWanted) listOf("microphone" to (microphoneType or specialUseType)) else emptyList()) +
                listOf("lite" to specialUseType)
        } else if (microphoneWanted) {
            listOf("microphone" to (microphoneType or specialUseType), "lite" to specialUseType)
        } else {
            listOf("lite" to specialUseType)
        }
        // Each type is tried first with location (when authorised), then without; identical masks are tried once.
        val candidates = requestedTypes
            .filterNot { cameraWanted && it.second == 0 }
            .flatMap { (mode, type) ->
                if (locationType != 0) {
                    // The location variant comes first; if the platform refuses it, the same type
                    // is tried without location.
                    listOf(Triple(mode, type or locationType, true), Triple(mode, type, false))
                } else {
                    listOf(Triple(mode, type, false))
                }
            }
            .distinctBy { it.second }
        // The first accepted mask wins; example at API Q with camera wanted: full and camera are
        // both CAMERA and lite is 0, so only "full" is tried.
        for ((mode, serviceType, withLocation) in candidates) {
            try {
                ServiceCompat.startForeground(
                    this,
                    NOTIF_ID,
                    notice,
                    serviceType,
                )
            } catch (e: Exception) {
                Log.w(TAG, "startForeground('$mode') refused: ${e.javaClass.simpleName}")
                continue
            }
            // The state fields describe the accepted attempt, not the richest one requested.
            fgsMode = mode
            // Microphone is granted when the accepted mask contains the microphone type, or always
            // below API R.
            fgsMicrophone =
                Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
                (serviceType and microphoneType) != 0
            fgsLocation = withLocation
            // Camera was wanted but only lite was accepted, so the notice is reposted as camera
            // off.
            if (mode == "lite" && cameraWanted) {
                // The camera was wanted but refused: correct the notice.
                runCatching { postNotice(NoticeState.CAMERA_OFF) }
            }
            Log.i(TAG, "foreground as '$mode'${if (withLocation) " +location" else ""} (types=$serviceType)")
            return true
        }
        // Nothing was accepted: all foreground state is cleared, and the service stops itself when
        // asked to.
        Log.w(TAG, "every foreground type refused${if (stopOnFail) "; stopping self" else ""}")
        fgsLocation = false
        fgsMode = "none"
        fgsMicrophone = false
        if (stopOnFail) stopSelf()
        return false
    }

    /**
     * Pure text builder: CAMERA_OFF never mentions the wake word, and CAMERA_ON shows the tap hint
     * only when Guard is off.
     */
    internal fun notificationText(state: NoticeState, guard: Boolean, wake: Boolean = false): String {
        val guardText = if (guard) " Lost-phone protection is on." else ""
        val wakeText = if (wake) " Her mic listens for \u201cHey Flora\u201d." else ""
        return when (state) {
            NoticeState.CAMERA_OFF -> "Waiting with her camera off. Tap to open her and wake her eyes." + guardText
            NoticeState.CAMERA_LENT -> "Another app is using the camera; she waits until it is free." + wakeText + guardText
            NoticeState.CAMERA_ON -> "Her camera is on while she runs, so she knows who is here." + wakeText +
                (if (!guard) " Tap to open." else guardText)
        }
    }

    /**
     * Building a notice also records its state, so refreshNotice reposts the same one.
     */
    private fun buildNotice(state: NoticeState): Notification {
        lastNotice = state
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Open and Stop use request codes 0 and 1, so the two PendingIntents stay distinct.
        val open = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_IMMUTABLE)
        val stop = PendingIntent.getService(
            this,
            1,
            Intent(this, PerceptionService::class.java).setAction(ACTION_STOP_OWNER),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
        // The Stop action appears only while OwnerStopState allows it, matching the check in
        // onStartCommand.
        if (OwnerStopState.enabled(this)) {
            builder.addAction(0, "Stop Flora", stop)
        }
        // A mode without passive senses replaces the camera text with the mode label and what
        // still runs.
        val text = (if (!selectedPowerMode.passiveSenses) {
            "${selectedPowerMode.label}: camera and body sensors paused; name listening off. Existing Guard protection and opted-in location reminders stay enabled separately; they can still use power."
        } else {
            notificationText(state, guardArmed(), wakeArmed())
        }) + (if (locationMonitoringAvailable && locationRemindersPending()) " Watching saved places for location reminders." else "")
        return builder
            .setContentTitle("Flora is here")
            .setContentText(text)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(open)
            .setShowWhen(false)
            .build()
    }

    /** Remove the notice for good; later posts are ignored. */
    @Synchronized
    private fun closeNoticeForTeardown() {
        // The flag is set first and under the same lock as postNotice and startAsForeground, so no
        // post can follow the removal.
        noticeClosed = true
        runCatching { stopForeground(Service.STOP_FOREGROUND_REMOVE) }
        runCatching { getSystemService(NotificationManager::class.java)?.cancel(NOTIF_ID) }
    }

    @Synchronized
    private fun postNotice(state: NoticeState) {
        if (noticeClosed || stoppedByOwner || refusedByOwnerStop) return
        // Nothing is posted once teardown or an owner Stop has begun.
        getSystemService(NotificationManager::class.java)?.notify(NOTIF_ID, buildNotice(state))
    }

    fun refreshNotice() {
        // Failures while rebuilding or posting the notice are swallowed.
        runCatching { postNotice(lastNotice) }
    }

    /**
     * Wake is armed only when the mode allows background listening and the saved wake switch is
     * on; read errors count as off.
     */
    private fun wakeArmed(): Boolean =
        runCatching {
            selectedPowerMode.backgroundListening &&
                applicationContext.getSharedPreferences("flora_wake", Context.MODE_PRIVATE).getBoolean("wake_on", false)
        }.getOrDefault(false)

    /** Raise the foreground types a Guard capture needs; true when the capture may proceed. */
    internal fun prepareGuardCapture(photo: Boolean): Boolean {
        // Photos want the camera; video and preview want the microphone. The service is never
        // stopped here if the types are refused.
        if (!startAsForeground(false, photo || selectedPowerMode.passiveSenses, !photo)) return false
        // A photo needs a camera-bearing mode; otherwise the microphone grant decides.
        val ready = if (photo) fgsMode == "full" || fgsMode == "camera" else fgsMicrophone
        guardCapturePrepared = ready
        return ready
    }

    internal suspend fun captureGuardPhoto(front: Boolean, current: () -> Boolean): ByteArray? {
        withContext(Dispatchers.Main) {
            // The camera is released on the main thread only while the capture is still current.
            if (current()) vision.stop() // the capture needs the camera
        }
        // The capture receives the same currency check, so it can stop when it is superseded.
        return GuardPhotoCapture(this).capture(this, front, current)
    }

    internal suspend fun captureGuardPreview(
        front: Boolean,
        current: () -> Boolean,
        upload: suspend (ByteArray, Int, () -> Boolean) -> Unit,
    ): Int {
        withContext(Dispatchers.Main) {
            if (current()) vision.stop() // the capture needs the camera
        }
        // Returns the capture's integer result after passing each chunk to upload.
        return GuardPreviewCapture(this).capture(this, front, current, upload)
    }

    /** End a Guard capture and return to the passive foreground state, resuming the camera only if allowed. */
    internal fun finishGuardCapture(allowResume: Boolean) {
        // Idempotent: a second call, or one without a prepared capture, does nothing.
        if (!guardCapturePrepared) return
        guardCapturePrepared = false
        // A destroyed or replaced instance must not restart sensors.
        if (instance !== this) return
        // The camera returns only when the caller allows it, the last start was in the foreground
        // and the mode permits passive senses.
        val resume = allowResume && foregroundCameraEligible && selectedPowerMode.passiveSenses
        if (!resume) vision.stop()
        // Re-enters the foreground with the lean types; failure does not stop the service.
        startAsForeground(stopOnFail = false, cameraWanted = resume)
        // Body sensing comes back whenever the power mode allows passive senses.
        if (selectedPowerMode.passiveSenses) body.start()
        // Vision restarts only if a camera-bearing type was accepted.
        if (resume && (fgsMode == "full" || fgsMode == "camera")) {
            vision.start(this)
            vision.ensureRunning()
        }
    }

    internal suspend fun captureGuardVideo(
        front: Boolean,
        seconds: Int,
        current: () -> Boolean,
        diagnosticId: String? = null,
    ): ByteArray? {
        withContext(Dispatchers.Main) {
            if (current()) vision.stop() // the capture needs the camera
        }
        return GuardVideoCapture(this).capture(this, front, seconds, current, diagnosticId)
    }

    /**
     * Idempotent: an existing channel is left untouched.
     */
    private fun ensureChannel() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(CHANNEL_ID, "Flora awareness", NotificationManager.IMPORTANCE_LOW)
        channel.description = "Shows while Flora is recognising you on-device (camera in use)."
        channel.setShowBadge(false)
        manager.createNotificationChannel(channel)
    }

    fun benchGestureForTest(imagePath: String?) {
        // Test hook: runs the gesture self-test on a decoded image, or on null when no path is
        // given.
        handGesture?.selfTest(imagePath?.let { BitmapFactory.decodeFile(it) })
    }

    fun injectHandSignalsForTest(kind: String) {
        // Test hook: feeds synthetic hand signals through the shared helper in lifecycleScope.
        lifecycleScope.launch { online.telderia.floravivo.injectHandSignalsForTest(kind, this@PerceptionService) }
    }

    /**
     * Callbacks arrive on the threads that deliver sense results; implementations see events only
     * while passive senses are on, except power changes.
     */
    interface Reactions {
        fun onGesture(gesture: Gesture)
        fun onBody(ev: SenseClassifier.Event)
        fun onPowerChange(charging: Boolean)
        fun onScene(ev: SceneClassifier.Event)
        fun onKnownPersonGreet(name: String?, isOwner: Boolean)
        /** Whether the live owner is looking at Flora, reported every face frame. */
        fun onOwnerAttention(looking: Boolean, nowMs: Long)
        /**
         * Default does nothing, so implementers may ignore wake attention.
         */
        fun onOwnerWakeAttention(looking: Boolean) {}
        /** Look-to-listen fired; returns true when the listen attempt was accepted. */
        fun onLookToListen(dwellFrames: Int): Boolean
    }

    /**
     * A service created while the owner Stop holds stays uninitialised; onStartCommand may
     * initialise it later if the Stop has since been cleared.
     */
    override fun onCreate() {
        super.onCreate()
        if (OwnerStopState.isStopped(this)) {
            refusedByOwnerStop = true
            Log.i(TAG, "owner Stop is in force: service created without being opened, not initialising")
            return
        }
        initialiseService()
    }

    /**
     * The foreground is entered before the models are built, so the start deadline is met even if
     * setup is slow.
     */
    private fun initialiseService() {
        selectedPowerMode = powerModeStore.mode
        val begunAt = SystemClock.elapsedRealtime()
        startAsForeground(
            stopOnFail = false,
            cameraWanted = selectedPowerMode.passiveSenses,
        )
        Log.i(TAG, "foreground in ${SystemClock.elapsedRealtime() - begunAt} ms, before model setup")
        recognizer = FaceRecognizer(applicationContext)
        vision = FaceVision(applicationContext, recognizer)
        body = BodySense(applicationContext) { bodyEvent -> onBodyEvent(bodyEvent) }
        power = PowerSense(applicationContext) { isCharging -> onPowerEdge(isCharging) }

        // Callbacks are wired before instance is published, so no external caller sees half-wired
        // senses.
        vision.setOnResult { face -> onVision(face) }
        // Any change in camera ownership revokes face authority and updates the notice text.
        vision.setOnCameraHeld { heldNow ->
            cameraLivenessAvailable = heldNow
            invalidateFaceAuthority()
            runCatching { postNotice(if (heldNow) NoticeState.CAMERA_ON else NoticeState.CAMERA_LENT) }
        }
        // A failed PersonaStore read keeps the defaults for looks and gestures.
        runCatching {
            PersonaStore(applicationContext).let {
                lookEnabled = it.lookToListen
                gestureEnabled = it.gestureCues
            }
        }
        handGesture = HandGestureSource(applicationContext) { signal -> onHandSignal(signal) }
        // Frames reach the gesture model only within the owner window, the same gate onHandSignal
        // applies.
        vision.setOnGestureFrame { frame ->
            if (selectedPowerMode.passiveSenses && gestureEnabled) {
                if (Clocks.elapsed() - ownerishSeenAt <= GESTURE_OWNER_WINDOW_MS) handGesture?.submit(frame)
            }
        }
        // Published only after every lateinit sense exists.
        instance = this

        PerceptionState.update { s -> s.copy(faceEnrolled = recognizer.isEnrolled()) }

        // Recogniser benchmark runs off the main thread after creation.
        lifecycleScope.launch(Dispatchers.Default) { recognizer.benchmark() }
        Log.i(TAG, "PerceptionService created")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // A Guard stop-capture request only stops the media session and keeps the service sticky.
        if (intent?.action == "online.telderia.floravivo.GUARD_STOP_CAPTURE") {
            GuardMediaSession.stop()
            return START_STICKY
        }
        // The notification's Stop action: leave the foreground, persist the Stop, and end the service.
        if (intent?.action == ACTION_STOP_OWNER && OwnerStopState.enabled(this)) {
            Log.i(TAG, "owner Stop from the notification: leaving foreground and stopping")
            stoppedByOwner = true
            // Persistence failure is logged but the stop continues.
            if (!OwnerStopState.set(this)) {
                Log.w(
                    TAG,
                    "owner Stop persistence failed; service still stops and cold starts require foreground authorization",
                )
            }
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            runCatching {
                getSystemService(NotificationManager::class.java)?.cancel(NOTIF_ID)
            }
            stopSelf()
            return START_NOT_STICKY
        }
        // The Stop was cleared after this instance was refused: initialise it now.
        if (refusedByOwnerStop && !OwnerStopState.isStopped(this)) {
            refusedByOwnerStop = false
            Log.i(TAG, "owner Stop was cleared since this instance was refused: initialising it now")
            initialiseService()
        }
        // Still stopped: the start is refused and the service ends without sticky restart.
        if (refusedByOwnerStop || OwnerStopState.isStopped(this)) {
            val action = intent?.action ?: "none"
            Log.i(TAG, "owner Stop is in force: start refused (intent=$action)")
            stopSelf()
            return START_NOT_STICKY
        }
        // A redelivered null intent counts as a background start.
        val background = intent?.getBooleanExtra(EXTRA_BACKGROUND, false) != false
        // The capture already chose the foreground types; restarting here would override them.
        if (guardCapturePrepared) {
            // A running Guard capture owns the foreground types.
            return START_STICKY
        }
        selectedPowerMode = powerModeStore.mode
        // Only a start from a visible context may turn the camera on later.
        foregroundCameraEligible = !background
        // A failed foreground start ends the start here; startAsForeground has already stopped the
        // service.
        if (!startAsForeground(cameraWanted = !background && selectedPowerMode.passiveSenses)) return START_NOT_STICKY
        if (fgsMode != "lite" && !background && selectedPowerMode.passiveSenses) {
            vision.start(this)
            vision.ensureRunning()
        } else {
            Log.i(TAG, "camera off until Flora is opened (${if (background) "background start" else "LITE mode"})")
        }
        // Modes without passive senses go through the full pause so no stale grants remain.
        if (selectedPowerMode.passiveSenses) body.start() else pausePassiveSenses()
        // Power sensing runs in every mode; it feeds charging into the policy and the snapshot.
        power.start()
        startReflectLoop()
        startGuard()
        syncLocationReminders()
        // Apply the policy for the current power state; power.start() only reports edges.
        applyPowerPolicy(charging = power.isCharging())
        // The snapshot gets charging and enrolment immediately rather than waiting for the first
        // edge.
        PerceptionState.update { s ->
            s.copy(
                charging = power.isCharging(),
                faceEnrolled = recognizer.isEnrolled(),
            )
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        // Binding always returns null; the service is driven by start intents and the static
        // instance.
        return null // not a bound service
    }

    override fun onDestroy() {
        // The notice is closed first so nothing during teardown can post it again.
        closeNoticeForTeardown()
        // An uninitialised instance has no senses; touching a lateinit would throw.
        if (refusedByOwnerStop) {
            // Never initialised: the lateinit senses must not be touched.
            faceStoreExecutor.shutdown()
            Log.i(TAG, "PerceptionService destroyed (was never initialised: owner Stop)")
            super.onDestroy()
            return
        }
        // Camera authority ends before the sensors stop, so late results are refused.
        cameraLivenessAvailable = false
        invalidateFaceAuthority()
        GuardMediaSession.stop()
        // Cleared early so finishGuardCapture from an in-flight capture returns without restarting
        // sensors.
        instance = null
        fgsMode = "none"
        fgsLocation = false
        locationReminders?.stop()
        locationReminders = null
        guard?.stop()
        guard = null
        body.stop()
        power.stop()
        // The gesture frame callback is removed before the gesture source closes, so no frame
        // reaches a closed model.
        vision.setOnGestureFrame(null)
        handGesture?.close()
        handGesture = null
        vision.close()
        scene.reset()
        recognizer.close()
        faceStoreExecutor.shutdown()
        // Published perception state returns to its defaults once the service is gone.
        PerceptionState.reset()
        Log.i(TAG, "PerceptionService destroyed")
        super.onDestroy()
    }

    /**
     * Exposes the initialised vision and recogniser; both throw if called on an uninitialised
     * instance.
     */
    fun visionRef() = vision
    fun recognizerRef() = recognizer

    /** The current body and power senses as a map; only charging while passive senses are paused. */
    fun currentSenses(): Map<String, Any> = HashMap<String, Any>().apply {
        // Charging is always reported; the other keys appear only while passive senses run.
        put("charging", power.isCharging())
        if (!selectedPowerMode.passiveSenses) return@apply
        when (body.orientation) {
            SenseClassifier.Orientation.UPRIGHT -> put("orientation", "upright")
            // Face-up and on-side both report as flat.
            SenseClassifier.Orientation.FACE_UP, SenseClassifier.Orientation.ON_SIDE -> put("orientation", "flat")
            SenseClassifier.Orientation.FACE_DOWN -> put("orientation", "facedown")
            SenseClassifier.Orientation.UNKNOWN -> {}
        }
        when (body.light) {
            SenseClassifier.Light.DARK -> put("light", "dark")
            SenseClassifier.Light.BRIGHT -> put("light", "bright")
            // Normal and unknown light add no key.
            SenseClassifier.Light.NORMAL, SenseClassifier.Light.UNKNOWN -> {}
        }
        put("moving", body.isMoving())
    }

    /** Records a fresh liveness sample and returns whether the face counts as live. */
    private fun updateLiveness(res: FaceRecognizer.Result.Match): Boolean {
        // Owner frames use the key "owner"; trusted non-owners use their person key; anything else
        // gets no proof.
        val personKey = if (res.isOwner) "owner" else if (res.trusted) res.personKey else null
        if (personKey == null) {
            invalidateFaceAuthority()
            // With no subject, authority is revoked; the frame counts as alive only when liveness
            // checking is off.
            return !livenessEnabled
        }
        // With liveness on, a face without a tracking id cannot carry a proof across frames.
        if (livenessEnabled && res.trackingId == null) {
            // Without a tracking id the proof cannot follow the face.
            invalidateFaceAuthority()
            return false
        }
        val arrival = SystemClock.elapsedRealtime()
        // A missing or non-positive capture time falls back to arrival time, giving age 0.
        val observedAt = res.observedAtElapsedMs
            .takeIf { it > 0L }
            ?: arrival
        val observationAge = arrival - observedAt
        // Example: captured 5 000 ms before arrival is outside 0..4 000, so the frame is refused
        // and authority revoked.
        if (observationAge !in 0..LIVENESS_RECENT_MS) {
            invalidateFaceAuthority()
            return false
        }
        // A different person or track starts the proof over.
        val subjectChanged = synchronized(livenessSession) {
            // Either a new person key or a new track id counts as a new subject.
            personKey != livenessPersonKey || res.trackingId != livenessTrackId
        }
        // Revocation runs before the new sample is stored, so the new proof starts from an empty
        // window.
        if (subjectChanged) invalidateFaceAuthority()
        return synchronized(livenessSession) {
            livenessPersonKey = personKey
            currentStrictOwner = res.isOwner
            livenessTrackId = res.trackingId
            // Samples are appended in arrival order, keeping the window oldest first.
            livenessWindow.addLast(LivenessGate.Sample(res.eyeOpen, res.eulerY, res.eulerX, observedAt))
            // Example: arrival at 10 000 ms drops every sample older than 6 000 ms and then any
            // beyond the 32 newest.
            while (livenessWindow.isNotEmpty() &&
                (livenessWindow.size > LIVENESS_WINDOW_MAX || arrival - livenessWindow.first().timeMs > LIVENESS_RECENT_MS)
            ) {
                livenessWindow.removeFirst()
            }
            val live = LivenessGate.isLive(
                livenessWindow.toList(),
                livenessEnabled,
                windowMs = LIVENESS_RECENT_MS,
                nowMs = arrival,
            )
            // Losing the grant resets the session, so adaptive learns queued under the old version
            // are skipped.
            if (livenessGranted && !live) livenessSession.reset { highConfStreak = 0 }
            livenessGranted = live
            // An expiry is always rescheduled after a sample; if posting fails the proof is
            // dropped and the frame counts as not live.
            if (!scheduleLivenessExpiryLocked()) {
                // Fail closed if the expiry cannot be scheduled.
                resetLiveness()
                false
            } else {
                live
            }
        }
    }

    /** Schedule the single pending expiry of the liveness grant. Returns false only if the handler refused the post. */
    private fun scheduleLivenessExpiryLocked(): Boolean {
        // Any earlier expiry is cancelled so only one is ever pending.
        cancelLivenessExpiryLocked()
        if (!livenessGranted) return true
        // The grant lapses when its oldest sample leaves the window; an empty window cannot be
        // scheduled.
        val expiresAt = livenessWindow.firstOrNull()?.timeMs ?: return false
        val version = livenessSession.version
        val expiry = object : Runnable {
            override fun run() {
                var revoked = false
                // The runnable acts only if the liveness session has not been reset since
                // scheduling.
                livenessSession.ifCurrent(version) {
                    // A replaced expiry is ignored, even within the same session.
                    if (livenessExpiry !== this) return@ifCurrent
                    livenessExpiry = null
                    val now = SystemClock.elapsedRealtime()
                    // Samples past 4 s are dropped before the grant is re-evaluated.
                    while (livenessWindow.isNotEmpty() &&
                        now - livenessWindow.first().timeMs > LIVENESS_RECENT_MS
                    ) {
                        livenessWindow.removeFirst()
                    }
                    val newestAt = livenessWindow.lastOrNull()?.timeMs
                    val stillFresh = newestAt?.let { now - it in 0..LIVENESS_RECENT_MS } == true
                    val stillLive = stillFresh && LivenessGate.isLive(
                        livenessWindow.toList(),
                        livenessEnabled,
                        windowMs = LIVENESS_RECENT_MS,
                        nowMs = now,
                    )
                    // The grant survives only with the camera held, passive senses on, a
                    // still-live window and a new expiry scheduled for the next oldest sample.
                    if (!cameraLivenessAvailable ||
                        !selectedPowerMode.passiveSenses ||
                        !stillLive ||
                        !scheduleLivenessExpiryLocked()
                    ) {
                        resetLiveness()
                        revoked = true
                    }
                }
                // Publication happens after the session block completes, so listeners are called
                // outside the liveness check.
                if (revoked) {
                    publishFaceAuthorityRevoked()
                }
            }
        }.also { livenessExpiry = it }
        // Example: oldest sample at 10 000 ms and now 12 000 ms gives 10 000 + 4 000 + 1 − 12 000
        // = 2 001 ms; past-due expiries use 1 ms.
        val delay = expiresAt + LIVENESS_RECENT_MS + 1L - SystemClock.elapsedRealtime()
        return livenessExpiryHandler.postDelayed(expiry, delay.coerceAtLeast(1L)).also {
            // A refused post leaves no pending expiry recorded.
            if (!it) livenessExpiry = null
        }
    }

    /**
     * Must be called with the liveness lock held.
     */
    private fun cancelLivenessExpiryLocked() {
        livenessExpiry?.let(livenessExpiryHandler::removeCallbacks)
        livenessExpiry = null
    }

    /** Clear the liveness person, track, grant and window together. */
    private fun resetLiveness() {
        synchronized(livenessSession) {
            // The pending expiry is cancelled before anything else, even when nothing needs
            // resetting.
            cancelLivenessExpiryLocked()
            // Already empty: the session is left alone, so its version does not advance
            // needlessly.
            if (livenessPersonKey == null && livenessWindow.isEmpty() && !livenessGranted) return
            // Resetting the session changes its version, so expiries and learns captured earlier
            // no longer run.
            livenessSession.reset {
                livenessPersonKey = null
                livenessTrackId = null
                livenessGranted = false
                currentStrictOwner = false
                livenessWindow.clear()
                highConfStreak = 0
            }
        }
    }
}
