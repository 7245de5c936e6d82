package online.telderia.floravivo

import kotlin.math.abs
import kotlin.math.exp

/**
 * Pure math that maps a detected face box to a normalized gaze target and
 * eases the current gaze toward it.
 */
object GazeMath {

    /**
     * Half-width (per axis) of the zone around centre where the target snaps
     * to exactly centre instead of twitching on small per-frame errors.
     */
    const val DEAD_ZONE: Float = 0.05f

    /** Horizontal gain applied to the normalized face offset. */
    const val GAIN_X: Float = 2.4f

    /** Vertical gain applied to the normalized face offset. */
    const val GAIN_Y: Float = 1.8f

    /**
     * Map one face box to a normalized gaze target in `[-1, 1]` per axis;
     * `0` is centre. [frameW]/[frameH] are the frame extents the box is
     * measured in; a non-positive extent yields [Target.CENTER].
     */
    fun targetForFace(
        boxLeft: Float,
        boxTop: Float,
        boxRight: Float,
        boxBottom: Float,
        frameW: Int,
        frameH: Int,
    ): Target {
        if (frameW <= 0 || frameH <= 0) return Target.CENTER
        val centreX = (boxLeft + boxRight) / 2f
        val centreY = (boxTop + boxBottom) / 2f
        // Box centre as a fraction of the frame, shifted to be centred on 0,
        // scaled to [-1, 1] and boosted by the axis gain before clipping.
        val rawX = ((centreX / frameW.toFloat()) - 0.5f) * 2f * GAIN_X
        val rawY = ((centreY / frameH.toFloat()) - 0.5f) * 2f * GAIN_Y
        // The dead zone applies after clipping. It covers 0.05 / 2.4, about 2% of the frame width
        // from centre, horizontally.
        return Target(
            applyDeadZone(rawX.coerceIn(-1f, 1f)),
            applyDeadZone(rawY.coerceIn(-1f, 1f)),
        )
    }

    /**
     * [targetForFace] with both axes negated; a centred axis stays exactly 0.
     */
    fun targetForFaceLoopFrame(
        boxLeft: Float,
        boxTop: Float,
        boxRight: Float,
        boxBottom: Float,
        frameW: Int,
        frameH: Int,
    ): Target {
        val centred = targetForFace(boxLeft, boxTop, boxRight, boxBottom, frameW, frameH)
        return Target(
            x = if (centred.x == 0f) 0f else -centred.x,
            y = if (centred.y == 0f) 0f else -centred.y,
        )
    }

    /** One axis becomes exactly centre once the value is inside the dead zone. */
    private fun applyDeadZone(v: Float): Float =
        if (abs(v) < DEAD_ZONE) 0f else v

    /**
     * Time-constant easing toward [target], frame-rate independent.
     * [dtMs] is the elapsed time; [tauMs] is the time constant, the time for
     * the value to cover ~63% of the remaining distance. A non-positive
     * [tauMs] jumps straight to [target].
     */
    fun ease(current: Float, target: Float, dtMs: Long, tauMs: Float): Float {
        if (tauMs <= 0f) return target
        // Example: dtMs 16 and tauMs 100 give alpha = 1 - e^-0.16, about 0.148. A negative dtMs
        // clamps to 0, so alpha is 0 and the value stays put.
        val alpha = (1f - exp(-dtMs.coerceAtLeast(0).toFloat() / tauMs)).coerceIn(0f, 1f)
        return current + (target - current) * alpha
    }

    /** Component-wise [ease] for a whole gaze [Target]. */
    fun ease(current: Target, target: Target, dtMs: Long, tauMs: Float): Target =
        Target(ease(current.x, target.x, dtMs, tauMs), ease(current.y, target.y, dtMs, tauMs))

    /**
     * Normalized gaze target; each axis in `[-1, 1]`, `0` = centre.
     */
    data class Target(val x: Float, val y: Float) {
        companion object { val CENTER = Target(0f, 0f) }
    }
}
