package online.telderia.floravivo

import kotlin.math.abs
import kotlin.math.sign

/**
 * Pure wave detector over an X position stream. Counts X-sign
 * reversals with a minimum swing; >= waveReversalsMin inside one window fires
 * a single guarded WAVE. Time is injected via [clock] (Clocks.elapsed by
 * default) so this stays deterministic under unit tests. No state leaks across
 * fires: after a fire, the reversal buffer and cooldown gate re-arm cleanly.
 */
class WaveDetector(
    private val cfg: GestureConfig = GestureConfig(),
    private val clock: () -> Long = Clocks::elapsed,
) {
    private data class Turn(val atMs: Long, val dir: Int)

    private val reversals = ArrayDeque<Turn>()
    private var lastDir = 0
    private var lastReversalX = Float.NaN
    private var prevX = Float.NaN
    private var lastFiredAt = -1L

    fun onPosition(x: Float): Gesture? {
        val t = clock()
        // Drop reversals that fell out of the window (stateless between fires).
        while (reversals.isNotEmpty() && t - reversals.first().atMs > cfg.waveWindowMs) {
            reversals.removeFirst()
        }
        // The first sample after construction or reset only seeds, because no direction is known
        // yet.
        if (prevX.isNaN()) {
            prevX = x
            lastReversalX = x
            return null
        }
        val dx = x - prevX                               // internal prev, not lastReversalX
        val dir = dx.sign.toInt()
        prevX = x
        if (dir == 0) return null                        // no motion: no swing, no reversal

        // A reversal below the swing leaves lastDir as it was, so later samples in the new
        // direction retry it with a growing chord. With minSwing 0.1 and the peak at 0.5,
        // 0.42 fails (0.08) and 0.38 counts (0.12).
        if (lastDir != 0 && dir != lastDir) {
            // Direction changed: a reversal only counts with enough swing travelled.
            if (abs(x - lastReversalX) >= cfg.waveMinSwing) {
                reversals.addLast(Turn(t, dir))
                lastReversalX = x
                lastDir = dir
            }
            // Sub-threshold reversal: drop it entirely; lastReversalX and lastDir unchanged.
        } else if (lastDir == 0) {
            lastDir = dir                                // first establish a motion direction
            lastReversalX = x
        } else if ((x - lastReversalX) * lastDir > 0f) {
            lastReversalX = x                            // extend the peak in the current direction
        }
        // Same-dir continuation: reversals only count direction CHANGES, and lastReversalX
        // follows the furthest point reached in lastDir, so swing is measured from the peak.

        if (reversals.size >= cfg.waveReversalsMin) {
            // Cooldown guard: a fire inside the cooldown is cleared and suppressed.
            if (lastFiredAt >= 0L && t - lastFiredAt < cfg.waveCooldownMs) {
                reversals.clear(); lastDir = 0; lastReversalX = x
                return null
            }
            lastFiredAt = t
            reversals.clear()
            lastDir = 0
            lastReversalX = x
            return Gesture.WAVE
        }
        return null
    }

    fun reset() {
        reversals.clear(); lastDir = 0; lastReversalX = Float.NaN; prevX = Float.NaN; lastFiredAt = -1L
    }
}
