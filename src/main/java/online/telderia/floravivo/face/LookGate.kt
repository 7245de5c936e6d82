package online.telderia.floravivo.face

import kotlin.math.abs
import kotlin.math.max

/**
 * Pure look decisions. [qualifies] defines one good frame, [updateHeld] and [reached] track how long
 * qualifying frames have been held, and [shouldFire] applies the global guards. No clock of its own:
 * the caller supplies time.
 */
object LookGate {
    /** Largest yaw or pitch still counted as facing the phone. */
    const val MAX_EULER_DEG = 45f

    /** Eye-open below this disqualifies a frame; an unknown value does not. */
    const val MIN_EYE_OPEN = 0.4f

    /** Smallest face size, as a fraction of the frame, that qualifies. */
    const val MIN_FACE_FRAC = 0.22f

    /** Qualifying frames needed before fire. */
    const val DEFAULT_DWELL_FRAMES = 6

    /** Held time needed by [reached]. */
    const val DEFAULT_DWELL_MS = 600L

    /** Cooldown after a fire. */
    const val DEFAULT_COOLDOWN_MS = 9_000L

    const val LOOK_NEAR_FACEFRAC = 0.07f
    const val LOOK_OWNER_MATCH_THR = 0.38f

    /** Grace period after qualification drops before the held time is lost. */
    const val LOOK_HYSTERESIS_MS = 500L

    /** A longer gap between frames resets the held time. */
    const val MAX_FRAME_GAP_MS = 1_200L

    /** Per-frame contribution cap: one delayed camera frame cannot satisfy the whole dwell. */
    const val MAX_HELD_STEP_MS = 400L

    /**
     * One qualifying frame: owner recognised, yaw and pitch within bounds, eyes open (or unknown), and
     * the face large enough.
     */
    fun qualifies(
        ownerRecognised: Boolean,
        eulerY: Float,
        eulerX: Float,
        eyeOpen: Float?,
        faceFrac: Float,
        maxEulerDeg: Float = MAX_EULER_DEG,
        minEyeOpen: Float = MIN_EYE_OPEN,
        minFaceFraction: Float = MIN_FACE_FRAC,
    ): Boolean {
        if (!ownerRecognised) return false
        if (abs(eulerY) > maxEulerDeg) return false
        if (abs(eulerX) > maxEulerDeg) return false
        if (eyeOpen != null && eyeOpen < minEyeOpen) return false
        if (faceFrac < minFaceFraction) return false
        return true
    }

    /** Owner present: recognised and live. */
    fun automaticOwner(
        ownerRecognised: Boolean,
        live: Boolean,
    ): Boolean =
        ownerRecognised && live

    /**
     * A zero lastFrameMs or awayStartMs means unset, so callers' timestamps must be positive.
     */
    data class HeldState(
        val heldMs: Long = 0L,
        val lastFrameMs: Long = 0L,
        val awayStartMs: Long = 0L,
        val lastQualified: Boolean = false,
    )

    /**
     * Accumulates held time across qualifying frames, each step capped at [maxStepMs]. A drop shorter
     * than [hysteresisMs] keeps the held time; a longer drop or a frame gap over [maxGapMs] resets it.
     */
    fun updateHeld(
        prev: HeldState,
        qualifies: Boolean,
        nowMs: Long,
        hysteresisMs: Long = LOOK_HYSTERESIS_MS,
        maxStepMs: Long = MAX_HELD_STEP_MS,
        maxGapMs: Long = MAX_FRAME_GAP_MS,
    ): HeldState {
        /**
         * Gap detection applies only once a previous frame exists.
         */
        val frameGapTooLong = prev.lastFrameMs > 0L && nowMs - prev.lastFrameMs > maxGapMs
        if (qualifies) {
            // Held time grows only between two consecutive qualifying frames. Frames at 1000 and
            // 1100 add 100; a late frame at 1900 after 1100 adds only 400, the step cap, since 800
            // is within the 1200 gap limit.
            val elapsed =
                if (prev.lastFrameMs <= 0L || !prev.lastQualified || frameGapTooLong) {
                    0L
                } else {
                    (nowMs - prev.lastFrameMs).coerceIn(0L, maxStepMs)
                }
            // Covers a return whose first qualifying frame comes after the grace period. Drop at
            // 1000, return at 1600 with 500 hysteresis: held restarts from zero.
            val cancelledAwayReservoir = !prev.lastQualified && prev.awayStartMs > 0L && nowMs - prev.awayStartMs > hysteresisMs
            return HeldState(
                heldMs = (if (cancelledAwayReservoir || frameGapTooLong) 0L else prev.heldMs) + elapsed,
                lastFrameMs = nowMs,
                awayStartMs = 0L,
                lastQualified = true,
            )
        }
        /**
         * awayStart stays at the first non-qualifying frame of the drop; a long frame gap restarts
         * it.
         */
        val awayStart = if (prev.awayStartMs > 0L && !frameGapTooLong) prev.awayStartMs else nowMs
        val reservoirExpired = nowMs - awayStart > hysteresisMs || frameGapTooLong
        val heldMs = if (reservoirExpired) 0L else prev.heldMs
        return HeldState(
            heldMs = heldMs,
            lastFrameMs = nowMs,
            awayStartMs = if (heldMs != 0L) awayStart else 0L,
            lastQualified = false,
        )
    }

    /**
     * With the defaults, qualifying frames at 0, 300 and 600 ms give 300 + 300 = 600 and reach the
     * dwell.
     */
    fun reached(
        state: HeldState,
        dwellMs: Long = DEFAULT_DWELL_MS,
    ): Boolean = state.heldMs >= dwellMs

    /**
     * Fire iff: setting on; on screen; not listening, speaking or busy; no active media; mic ready;
     * enough qualifying frames; and at least [cooldownMs] since the last fire.
     */
    fun shouldFire(
        enabled: Boolean,
        dwellFrames: Int,
        listening: Boolean,
        speaking: Boolean,
        busy: Boolean,
        mediaActive: Boolean,
        micReady: Boolean,
        nowMs: Long,
        lastFireMs: Long,
        dwellFramesNeeded: Int = DEFAULT_DWELL_FRAMES,
        cooldownMs: Long = DEFAULT_COOLDOWN_MS,
        onScreen: Boolean,
    ): Boolean {
        if (!enabled) return false
        if (!onScreen) return false
        if (listening || speaking || busy) return false
        if (mediaActive) return false
        if (!micReady) return false
        if (dwellFrames < dwellFramesNeeded) return false
        // A fire at 10 000 ms allows the next one from 19 000 ms with the default cooldown.
        if (nowMs - lastFireMs < cooldownMs) return false
        return true
    }

    /** Fraction of the smaller frame side filled by the larger face box side. Out-of-range clamps. */
    fun faceFraction(
        boxW: Int,
        boxH: Int,
        frameW: Int,
        frameH: Int,
    ): Float {
        if (frameW <= 0 || frameH <= 0) return 0f
        val small = kotlin.math.min(frameW, frameH).toFloat()
        if (small <= 0f) return 0f
        // A 300x400 box in a 720x1280 frame gives 400 / 720 ≈ 0.56. A box larger than the smaller
        // side clamps to 1.
        return (max(boxW, boxH) / small).coerceIn(0f, 1f)
    }
}
