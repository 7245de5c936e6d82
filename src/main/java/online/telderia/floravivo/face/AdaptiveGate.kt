package online.telderia.floravivo.face

/**
 * Pure auto-enrolment gate for silently accepting owner faces.
 *
 * Two brakes apply: a face must be at or above the adaptive threshold for several consecutive
 * frames (a streak — genuine presence, not flicker), and adaptations are spaced out by a minimum
 * gap. Pure arithmetic so the rules can be tested without camera hardware.
 */
object AdaptiveGate {

    /**
     * One frame of the gate. A valid face extends (or opens) the streak; the frame that completes
     * it returns and resets so the next adaptation needs the streak *again*.
     */
    fun decide(
        isOwner: Boolean,
        similarity: Float,
        adaptiveThreshold: Float,
        streak: Int,
        streakNeeded: Int,
        nowMs: Long,
        lastAdaptMs: Long,
        minGapMs: Long,
    ): Decision {
        // Any non-owner or below-threshold frame resets the streak to zero; a similarity exactly
        // equal to the threshold still counts.
        if (!isOwner || similarity < adaptiveThreshold) return Decision(accept = false, nextStreak = 0)
        val next = streak + 1
        if (next < streakNeeded) return Decision(accept = false, nextStreak = next)
        // A frame held back only by the gap keeps its streak. The first frame after the gap then
        // accepts at once, e.g. with a needed streak of 3.
        if (nowMs - lastAdaptMs < minGapMs) return Decision(accept = false, nextStreak = next)
        return Decision(accept = true, nextStreak = 0)
    }

    data class Decision(val accept: Boolean, val nextStreak: Int)
}
