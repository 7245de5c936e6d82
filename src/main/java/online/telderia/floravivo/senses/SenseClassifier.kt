package online.telderia.floravivo.senses

import kotlin.math.abs
import kotlin.math.sqrt
import online.telderia.floravivo.Clocks

/**
 * The heart of the Senses layer.
 *
 * This is a **pure, framework-free** state machine: it turns a stream of raw
 * sensor readings into a small set of high-level, *debounced* [Event]s. It
 * deliberately knows nothing about Android (no `Sensor`, no `Context`); the
 * caller feeds it readings and an injectable clock, which is what makes this
 * class unit-testable.
 *
 * ### Why all this logic?
 * Raw sensors are noisy and chatty: the accelerometer reports wobble while
 * the phone sits still, the light sensor jitters around a threshold, and the
 * proximity sensor can flicker. Reacting to every raw sample would spam
 * events. So we:
 *
 *  - Subtract a **low-passed gravity** from the accelerometer to get *motion*
 *    and compare its magnitude (or the gyro magnitude) against a threshold
 *    → moving / still.
 *  - **Dwell** (debounce): a classification must hold for a minimum time
 *    before it becomes an event.
 *
 * The gravity low-pass is used to derive the **orientation** vector and
 * the **motion** signal; accelerations are in `m/s²`.
 *
 * [Config] holds all the tunable thresholds in one place.
 */
class SenseClassifier(
    private val cfg: Config = Config(),
    private val clock: () -> Long = Clocks::elapsed,
    /** Optional one-line tap for shake-recognition diagnostics (peak, reversals, cooldown, fire).
     *  null is a fast no-op. */
    private val shakeDebug: ((String) -> Unit)? = null,
) {
    // ---- Tunable thresholds ------------------------------------------------

    /** Debounce + threshold knobs. See each field's doc. All times in ms. */
    data class Config(
        /** Gravity low-pass smoothing in (0,1). Higher = slower/steadier. */
        val gravityAlpha: Float = 0.8f,
        /** Gravity-removed accel magnitude above which we deem the phone "moving". */
        val motionAccelThresh: Float = 1.6f, // m/s², after gravity removal
        /** Gyro magnitude (rad/s) above which we also deem the phone "moving". */
        val motionGyroThresh: Float = 0.6f,
        /** Dwell before MOVING begins (PickedUp) — short ≈ instant response. */
        val moveDebounceMs: Long = 180,
        /** Dwell before RESTING fires (SetDown) — longer so a brief pause
         *  that later resumes doesn't falsely set the flora down. */
        val stillDebounceMs: Long = 1200,
        /** Gravity component (m/s²) above which orientation is confident. */
        val orientationGravityMin: Float = 6.4f,
        /** Orientation must hold this long before it's accepted. */
        val orientationDebounceMs: Long = 700,
        /** Lux at or below this = DARK. */
        val darkLuxMax: Float = 12f,
        /** Lux at or above this = BRIGHT. (Between = NORMAL.) */
        val brightLuxMin: Float = 60f,
        /**
         * Longer dwell for room-light classification.
         *
         * Room light shouldn't twitch every few seconds as the user
         * fiddles with the phone. With this dwell, a new
         * DARK/NORMAL/BRIGHT category must hold for this long
         * before it is accepted.
         */
        val lightDebounceMs: Long = 2_500,
        /** Proximity must read near for this long before it counts as near. */
        val proximityNearDwellMs: Long = 400,
        /** Proximity must read far for this long before near is released. */
        val proximityFarDwellMs: Long = 1200,
        /** Look-back window for the reversal-count window. */
        val shakeWindowMs: Long = 700,
        /** A shake: accel must read at least this much *linear* (gravity-removed)
         *  swing, and show alternating bursts. */
        val shakeAccelThresh: Float = 5.5f,
        /** Min direction reversals within the window (two = a full back‑and‑forth). */
        val shakeReversalsMin: Int = 2,
        /** Successive linear-accel vectors whose cosine is at or below this
         *  count as a direction reversal (-0.5 ≈ a 120° turn). */
        val shakeReversalMaxCos: Float = -0.5f,
        /** After firing a shake, ignore further shakes for this long so one
         *  shake doesn't machine-gun events. */
        val shakeCooldownMs: Long = 2500,
    )

    /** Coarse hand-orientation states we care about. UNKNOWN until first confident read. */
    enum class Orientation { UNKNOWN, UPRIGHT, FACE_UP, FACE_DOWN, ON_SIDE }

    /** Coarse ambient-light state, debounced so it doesn't flicker. */
    enum class Light { UNKNOWN, DARK, NORMAL, BRIGHT }

    /** Events emitted by the classifier. Each is debounced already. */
    sealed class Event {
        data class LightChanged(val from: Light, val to: Light) : Event()
        data class OrientationChanged(val from: Orientation, val to: Orientation) : Event()
        object PickedUp : Event()                   // hand started moving the phone
        data class Proximity(val near: Boolean) : Event()
        object SetDown : Event()                    // hand stopped; phone at rest
        object Shake : Event()                      // quick back-and-forth shake
    }

    // ---- State -------------------------------------------------------------

    // Gravity LOW-pass: slowly tracks the constant gravity component so we can
    // subtract it from the raw accel, leaving MOTION (linear acceleration).
    // The motion signal is the raw reading minus the *smooth* gravity.
    // See onAccelerometer.
    private var gx = 0f; private var gy = 0f; private var gz = 0f
    private var gravityPrimed = false

    // Latest gyroscope angular-speed magnitude (rad/s), used as a second motion signal.
    private var lastGyroMag = 0f

    // Latch so move/settle debounce in OPPOSITE directions with different
    // dwell, and so orientation only emits on a confirmed change.
    private var moving = false
    /**
     * 0L means no run is in progress, and the next sample of that kind anchors a new one.
     */
    private var calmRunStart = 0L  // when motion first went away (RESTING debounce)
    private var motionRunStart = 0L // when motion first went present (MOVING debounce)
    private var orientation = Orientation.UNKNOWN   // LATCHED (only updated on an emitted change)
    private var candidateOrientation = Orientation.UNKNOWN // raw this-read classification
    private var candidateOrientationSince = 0L     // when candidate started agreeing
    private var light = Light.UNKNOWN
    private var candidateLight = Light.UNKNOWN
    private var candidateLightSince = 0L
    /** Start timestamps of the current near / far reading run.
     *  -1 = no run. Cleared by a reading of the opposite state. */
    private var proximityNearSince = -1L
    private var proximityFarSince = -1L
    private var proximityNear = false
    private var proximityPrimed = false
    // Recent swing samples for reversal detection.
    private val shakeWindow = ArrayDeque<ShakeSample>()
    /**
     * -1 means no shake has fired yet.
     */
    private var lastShakeFiredAt = -1L

    /**
     * The linear vector is stored with its magnitude so the reversal cosine against the next
     * sample needs no square root.
     */
    private class ShakeSample(
        val atMs: Long,
        val x: Float,
        val y: Float,
        val z: Float,
        val mag: Float,
    )

    /** Latest held orientation (the user's current hand position). */
    val currentOrientation: Orientation get() = orientation
    fun isMoving(): Boolean = moving
    val currentLight: Light get() = light

    /**
     * Feed the latest gyroscope reading (rad/s). Cheap to call at high rate;
     * we only keep the magnitude. The matching accelerometer reading must be
     * fed for the classifier to emit anything (events are driven by accel).
     */
    fun onGyroscope(rx: Float, ry: Float, rz: Float) {
        // Only the magnitude is stored. Events are produced only when the next accelerometer
        // reading is fed.
        lastGyroMag = sqrt(rx * rx + ry * ry + rz * rz)
    }

    /**
     * Feed the latest accelerometer reading (m/s²). Drives orientation and
     * motion. Call this at the sensor rate from the service.
     */
    fun onAccelerometer(ax: Float, ay: Float, az: Float): List<Event> {
        val now = clock()
        // Each call emits at most three events: one of PickedUp or SetDown, one orientation change
        // and one Shake.
        val out = ArrayList<Event>(2)

        // 1. Gravity low-pass to isolate the constant gravity component.
        if (!gravityPrimed) {
            // The first reading seeds gravity directly. Starting from (0,0,0) would make the whole
            // ~9.8 m/s² look like linear motion and falsely trigger moving or shake.
            gx = ax; gy = ay; gz = az
            gravityPrimed = true
        } else {
            val a = cfg.gravityAlpha
            // With alpha 0.8, gx 9.8 and a new ax of 14.8, gx becomes 7.84 + 2.96 = 10.8, leaving
            // a linear x of 4.0.
            gx = a * gx + (1 - a) * ax
            gy = a * gy + (1 - a) * ay
            gz = a * gz + (1 - a) * az
        }

        // 2. High-pass = raw - smooth-gravity. THIS is the motion signal.
        val lx = ax - gx; val ly = ay - gy; val lz = az - gz
        val highMag = sqrt(lx * lx + ly * ly + lz * lz)

        // 3. Motion with MOVING / SETTLE debouncing on different clocks.
        //
        //     MOVING (→ true) fires after moveDebounceMs of motion, where
        //     motion is either a linear-accel or a gyro reading above its
        //     threshold. SETTLE (→ false) fires after stillDebounceMs of
        //     BOTH signals quiet.
        //
        //     Each run anchor is cleared when the opposing signal shows
        //     up, so a resume-after-blip starts a NEW run.
        val motionSignal = highMag >= cfg.motionAccelThresh || lastGyroMag >= cfg.motionGyroThresh
        if (!motionSignal) {
            motionRunStart = 0L
            if (calmRunStart == 0L) calmRunStart = now
            // SetDown can only follow a PickedUp, because it needs the moving latch. The dwell
            // counts from the first calm sample of the current run.
            if (moving && now - calmRunStart >= cfg.stillDebounceMs) {
                moving = false
                out += Event.SetDown
            }
        } else {
            // Reset the still-confirmation anchor the moment either
            // signal re-fires. The next calm blip starts its own run.
            calmRunStart = 0L
            if (motionRunStart == 0L) motionRunStart = now
            if (!moving && now - motionRunStart >= cfg.moveDebounceMs) {
                moving = true
                out += Event.PickedUp
            }
        }

        // 4. Orientation from which axis gravity dominates.
        classifyOrientation(now)?.let { out += it }

        // 5. Shake: linear-accel swing + direction reversals within a window.
        detectShake(lx, ly, lz, highMag, now)?.let { out += it }

        return out
    }

    /**
     * Shake = linear-accel swing + **direction reversals** (not just repeated
     * motion). Only samples at or above [Config.shakeAccelThresh] are
     * considered, and a sample is kept in the window only when it turns
     * sharply (cosine at or below [Config.shakeReversalMaxCos]) against the
     * previous kept one. Once [Config.shakeReversalsMin] reversals are in the
     * window, one Shake is emitted (subject to [Config.shakeCooldownMs]) and
     * the window is cleared so a single shake can't machine-gun.
     */
    private fun detectShake(lx: Float, ly: Float, lz: Float, hm: Float, now: Long): Event? {
        // Old samples are dropped on every call, even on a quiet one, so reversals must all land
        // within shakeWindowMs of the oldest kept sample.
        while (shakeWindow.isNotEmpty() && now - shakeWindow.first().atMs > cfg.shakeWindowMs) {
            shakeWindow.removeFirst()
        }
        var fired = false
        var reversals = 0
        if (hm >= cfg.shakeAccelThresh) {
            val last = shakeWindow.lastOrNull()
            if (last == null) {
                shakeWindow.addLast(ShakeSample(now, lx, ly, lz, hm))
            } else {
                val dot = last.x * lx + last.y * ly + last.z * lz
                // Both magnitudes are at least shakeAccelThresh here, because only samples that
                // cleared it are kept, so the divisor is never zero while that threshold is
                // positive. For example, a kept sample (6,0,0) and a current one (-6,0,0) give dot
                // -36 over 6*6 = 36, so cos is -1 and the current sample counts as a reversal.
                val cos = dot / (last.mag * hm)
                // Only a sharp turn against the previous kept sample is recorded.
                if (cos <= cfg.shakeReversalMaxCos) shakeWindow.addLast(ShakeSample(now, lx, ly, lz, hm))
            }
            // A shake must REVERSE, not just repeat in one direction: every
            // kept sample after the first is a reversal. A tap's repeated
            // same-axis events stay same-direction so they score zero.
            reversals = (shakeWindow.size - 1).coerceAtLeast(0)
            if (shakeDebug != null) {
                shakeDebug.invoke("swing peakAccel=${"%.2f".format(hm)} reversals=$reversals (need>=${cfg.shakeReversalsMin}, thresh=${cfg.shakeAccelThresh})")
            }
            if (reversals >= cfg.shakeReversalsMin) {
                val since = lastShakeFiredAt
                // A negative value means no shake has fired since construction or reset, so the
                // first shake is never held back by cooldown.
                if (since < 0 || now - since >= cfg.shakeCooldownMs) {
                    fired = true
                    // Record the fire AFTER the cooldown comparison reads it.
                    lastShakeFiredAt = now
                    // The window is cleared only on a fire. When the shake is suppressed by
                    // cooldown, the kept samples stay until they age out.
                    shakeWindow.clear()
                    if (shakeDebug != null) shakeDebug.invoke("FIRE reversals=$reversals peakAccel=${"%.2f".format(hm)}")
                } else if (shakeDebug != null) {
                    shakeDebug.invoke("suppressed (cooldown) reversals=$reversals peakAccel=${"%.2f".format(hm)}")
                }
            }
        }
        return if (fired) Event.Shake else null
    }

    /**
     * Classify which axis the gravity vector points along. We only emit when
     * the gravity component along that axis is confidently large (the phone
     * is held, not randomly accelerating). Debounced via the candidate/dwell
     * logic below so noise can't flicker the state.
     */
    private fun classifyOrientation(now: Long): Event.OrientationChanged? {
        // The smoothed gravity is used rather than the raw reading, so a brief jolt barely shifts
        // the orientation.
        val ax = abs(gx); val ay = abs(gy); val az = abs(gz)
        val candidate = when {
            // Check largest |g| AND must exceed a floor — ambiguous = ignore.
            az >= cfg.orientationGravityMin && az >= ax && az >= ay ->
                if (gz >= 0) Orientation.FACE_UP else Orientation.FACE_DOWN
            ay >= cfg.orientationGravityMin && ay >= ax && ay >= az -> Orientation.UPRIGHT
            ax >= cfg.orientationGravityMin && ax >= ay && ax >= az -> Orientation.ON_SIDE
            else -> Orientation.UNKNOWN
        }
        // An ambiguous reading drops the pending candidate but leaves the latched orientation
        // alone. No event ever reports a change to UNKNOWN.
        if (candidate == Orientation.UNKNOWN) {
            candidateOrientation = Orientation.UNKNOWN
            candidateOrientationSince = 0L   // clear candidate-start
            return null
        }
        // The sample that starts a candidate never emits. The dwell is checked from the next
        // agreeing sample onward.
        if (candidate != candidateOrientation) {
            // CANDIDATE-START. Re-arms only when the candidate FLIPS; noise
            // that keeps agreeing leaves the same anchor so the dwell runs.
            candidateOrientation = candidate
            candidateOrientationSince = now
            return null
        }
        // A candidate equal to the latched value emits nothing. A brief swing away and back
        // therefore produces no event.
        if (candidate != orientation && now - candidateOrientationSince >= cfg.orientationDebounceMs) {
            val from = orientation
            orientation = candidate
            return Event.OrientationChanged(from, candidate)
        }
        return null
    }

    /** Feed the latest ambient light reading (lux). */
    fun onLight(lux: Float): Event.LightChanged? {
        val now = clock()
        val cand = when {
            lux <= cfg.darkLuxMax -> Light.DARK
            lux >= cfg.brightLuxMin -> Light.BRIGHT
            else -> Light.NORMAL
        }
        // A new category only re-anchors and returns null. Thresholds are inclusive, so 12 lux is
        // DARK and 60 lux is BRIGHT.
        return if (cand != candidateLight) {
            candidateLight = cand; candidateLightSince = now; null
        } else {
            settleLight(now)
        }
    }

    /** Time (ms) left until the current light candidate can be accepted
     *  (0 once its dwell has elapsed), or null if there is no uncommitted edge. */
    fun lightDwellRemainingMs(): Long? {
        // UNKNOWN is only the initial or reset value and is never a real candidate.
        if (candidateLight == Light.UNKNOWN || candidateLight == light) return null
        // For example, with lightDebounceMs 2500 and a candidate that started 1000 ms ago, 1500 is
        // returned.
        return (cfg.lightDebounceMs - (clock() - candidateLightSince)).coerceAtLeast(0L)
    }

    /**
     * This confirms from the existing anchor without a new reading, so a candidate can be accepted
     * after the sensor goes quiet.
     */
    fun onLightDwell(): Event.LightChanged? = settleLight(clock())

    private fun settleLight(now: Long): Event.LightChanged? {
        if (candidateLight != Light.UNKNOWN && candidateLight != light &&
            now - candidateLightSince >= cfg.lightDebounceMs
        ) {
            val from = light; light = candidateLight
            return Event.LightChanged(from, light)
        }
        return null
    }

    /** Feed the latest proximity reading. Returns an edge event once the
     *  new state is held past its dwell — or null if we're still settling.
     *  See [Config.proximityNearDwellMs] and [Config.proximityFarDwellMs]. */
    fun onProximity(near: Boolean): Event? {
        val now = clock()
        proximityPrimed = true
        // Each agreeing sample keeps the run start; a reading of the
        // OPPOSITE state clears it. The dwell runs from the FIRST sample.
        if (near) {
            proximityFarSince = -1L
            if (proximityNearSince < 0L) proximityNearSince = now
        } else {
            proximityNearSince = -1L
            if (proximityFarSince < 0L) proximityFarSince = now
        }
        return settleProximity(now)
    }

    /** Time until the held proximity candidate confirms (0 once its dwell has
     *  elapsed), or null when there is no uncommitted edge. Lets the caller
     *  sleep exactly this long instead of polling. */
    fun proximityDwellRemainingMs(): Long? {
        val now = clock()
        return when {
            // Candidate Near: dwell measured from the start of the near run.
            !proximityNear && proximityNearSince >= 0L ->
                (cfg.proximityNearDwellMs - (now - proximityNearSince)).coerceAtLeast(0L)
            // Candidate Far: dwell measured from the start of the far run.
            proximityNear && proximityFarSince >= 0L ->
                (cfg.proximityFarDwellMs - (now - proximityFarSince)).coerceAtLeast(0L)
            else -> null
        }
    }

    /**
     * Unattended confirmation. While no fresh samples arrive the run anchors
     * don't move, so this confirms them purely on the timer.
     */
    fun onProximityDwell(): Event? = settleProximity(clock())

    private fun settleProximity(now: Long): Event? {
        // An uncommitted candidate is committed only after it survives its own dwell.
        return when {
            // Which branch can fire depends on the committed state, so at most one edge is emitted
            // per call. It always moves proximityNear to the other state.
            !proximityNear && proximityNearSince >= 0L &&
                now - proximityNearSince >= cfg.proximityNearDwellMs ->
                Event.Proximity(true).also { proximityNear = true }
            proximityNear && proximityFarSince >= 0L &&
                now - proximityFarSince >= cfg.proximityFarDwellMs ->
                Event.Proximity(false).also { proximityNear = false }
            else -> null
        }
    }

    fun isNear(): Boolean = proximityNear

    /** Reset all classification state, including latched orientation/light,
     *  so a stale shake candidate can't fire. */
    fun reset() {
        // Clearing the priming flag makes the next accelerometer reading re-seed gravity. Without
        // it, the stored gravity would be subtracted from a possibly new pose.
        gravityPrimed = false
        moving = false; motionRunStart = 0L; calmRunStart = 0L
        lastGyroMag = 0f   // scrub the rotation reference
        orientation = Orientation.UNKNOWN; candidateOrientation = Orientation.UNKNOWN; candidateOrientationSince = 0L
        light = Light.UNKNOWN; candidateLight = Light.UNKNOWN; candidateLightSince = 0L
        proximityNear = false; proximityNearSince = -1L; proximityFarSince = -1L; proximityPrimed = false
        // Clearing the fire time lets the first shake after a reset fire without waiting out the
        // cooldown.
        shakeWindow.clear(); lastShakeFiredAt = -1L
    }
}
