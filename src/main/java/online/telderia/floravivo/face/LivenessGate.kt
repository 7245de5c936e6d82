package online.telderia.floravivo.face

/**
 * Liveness check: passes on an active gesture, either a blink or a head movement, seen across a short
 * time-ordered window of per-frame face signals. Pure; keeps no state between calls.
 *
 * [enabled] false makes the gate a no-op. When the window holds fewer than [minSamples] recent samples,
 * the result is [insufficientDataIsAlive].
 */
object LivenessGate {

    /**
     * A null eyeOpen means the eye value is unknown; such a sample still counts toward minSamples
     * and the pose check but never toward the blink vote.
     */
    data class Sample(val eyeOpen: Float?, val eulerY: Float, val eulerX: Float, val timeMs: Long)

    fun isLive(
        window: List<Sample>,
        enabled: Boolean = true,
        eyeOpenHi: Float = 0.65f,
        eyeOpenLo: Float = 0.40f,
        poseVarDeg: Float = 3f,
        minSamples: Int = 4,
        windowMs: Long = 4_000,
        // Defaults to the newest sample's time; nowMs and the sample times must share one clock.
        nowMs: Long = window.lastOrNull()?.timeMs ?: 0L,
        // Result when the window holds too few recent samples.
        insufficientDataIsAlive: Boolean = false,
    ): Boolean {
        /**
         * Disabled means every window passes, including an empty one.
         */
        if (!enabled) return true
        // Keep samples taken within the last windowMs (none from the future).
        val recent = window.filter { (nowMs - it.timeMs).let { a -> a in 0..windowMs } }
        if (recent.size < minSamples) return insufficientDataIsAlive
        // Only samples with a known eye-open value take part in the blink vote.
        val eyes = recent.mapNotNull { it.eyeOpen }
        /**
         * A blink also needs minSamples known eye values; with minSamples 4 and only three known,
         * the blink check is skipped and only pose can pass.
         */
        if (eyes.size >= minSamples && sawBlink(eyes, eyeOpenHi, eyeOpenLo)) return true
        // A head turn or nod: peak-to-peak yaw or pitch of at least poseVarDeg.
        if (peakToPeak(recent.map { it.eulerY }) >= poseVarDeg) return true
        if (peakToPeak(recent.map { it.eulerX }) >= poseVarDeg) return true
        return false
    }

    /** eye open → closed → open in sample order (a blink) = liveness. */
    private fun sawBlink(eyesInOrder: List<Float>, hi: Float, lo: Float): Boolean {
        // Values strictly between lo and hi count as neither open nor closed. 0.7, 0.5, 0.3, 0.7
        // is a blink; 0.3, 0.7 is not, because no open came first.
        var sawOpen = false
        var closedAfterOpen = false
        for (e in eyesInOrder) {
            when {
                !closedAfterOpen -> when {
                    e >= hi -> sawOpen = true
                    sawOpen && e <= lo -> closedAfterOpen = true
                }
                e >= hi -> return true // open again after a closure = a blink
            }
        }
        return false
    }

    /**
     * Example: yaw values -1, 0, 2.5 give 3.5, which passes the default 3-degree threshold.
     */
    private fun peakToPeak(xs: List<Float>): Float {
        if (xs.isEmpty()) return 0f
        var lo = xs[0]
        var hi = xs[0]
        for (x in xs) {
            if (x < lo) lo = x
            if (x > hi) hi = x
        }
        return kotlin.math.abs(hi - lo)
    }
}
