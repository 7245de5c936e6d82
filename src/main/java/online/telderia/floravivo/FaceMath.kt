package online.telderia.floravivo

import kotlin.math.exp
import kotlin.math.sin

/** Pure, dependency-free animation math. */
object FaceMath {

    /** Lowest mouth openness while talking. */
    const val TALK_MIN = 0.12f

    private const val TWO_PI = 6.283185307179586

    /**
     * Frame-rate-independent exponential approach toward [target] with time constant [tauMs].
     *
     * A non-positive [tauMs] snaps straight to [target]; a non-positive dt returns [current].
     */
    fun ease(current: Float, target: Float, dtMs: Long, tauMs: Float): Float {
        if (tauMs <= 0f) return target
        if (dtMs <= 0L) return current
        // For dt 16 and tau 100, alpha = 1 - e^-0.16 ≈ 0.148. Two 8 ms steps land at the same
        // point as one 16 ms step.
        val alpha = 1f - exp(-dtMs / tauMs)
        return current + (target - current) * alpha
    }

    /**
     * Talking mouth-openness at [timeMs]: two sines modulated by a slow envelope,
     * clamped to [TALK_MIN, 1]. Pure and time-deterministic.
     */
    fun talkOpenness(timeMs: Long): Float {
        // Dividing by 230, 370 and 1130 gives those periods in ms. The raw product spans about
        // 0.04 to 1.03, so the clamp matters at both ends.
        val ph = timeMs * TWO_PI
        val osc = (sin(ph / 230.0) * 0.30 + 0.55 +
            sin(ph / 370.0 + 1.3) * 0.18) *
            (0.78 + sin(ph / 1130.0 + 0.4) * 0.22)
        return osc.toFloat().coerceIn(TALK_MIN, 1f)
    }

    /**
     * The pupil offset the eye actually draws: the base gaze [pupil] damped by [ponder]
     * (0..1, always keeping 30% of the base look), plus [bias], clamped to [-1,1].
     */
    fun gaze(pupil: Float, bias: Float, ponder: Float): Float {
        // Pupil 0.8 with ponder 0.5 gives 0.52. Adding a bias of 0.6 gives 1.12, which is clamped
        // to 1.
        val eased = pupil * (1f - ponder.coerceIn(0f, 1f) * 0.7f)
        return (eased + bias).coerceIn(-1f, 1f)
    }

    /**
     * Hermite smoothstep: 0 at/below [edge0], 1 at/above [edge1], and an S-curve in between.
     * Equal edges act as a step at [edge0].
     */
    fun smoothstep(edge0: Float, edge1: Float, x: Float): Float {
        if (edge1 == edge0) return if (x < edge0) 0f else 1f
        val t = ((x - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
        // At the midpoint, t = 0.5 gives 0.5.
        return t * t * (3f - 2f * t)
    }
}
