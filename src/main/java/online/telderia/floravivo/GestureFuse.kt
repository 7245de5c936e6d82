/*
 * Sends each frame's hand position and thumbs-up score into a wave detector and a thumbs-up
 * detector, and returns at most one gesture per frame.
 */
package online.telderia.floravivo

class GestureFuse(
    private val cfg: GestureConfig = GestureConfig(),
    private val clock: () -> Long = Clocks::elapsed,
) {
    private val wave = WaveDetector(cfg, clock)
    private val thumbs = ThumbsUpDetector(cfg, clock)
    /**
     * -1 means no hand has been seen since the last reset.
     */
    private var lastHandAt = -1L

    fun onFrame(handX: Float?, thumbsScore: Float): Gesture? {
        val now = clock()
        // A missing hand clears the thumbs-up streak at once, but wave state survives until the
        // hand has been gone longer than handGoneResetMs.
        if (handX == null) {
            thumbs.reset()
            if (lastHandAt >= 0L && now - lastHandAt > cfg.handGoneResetMs) {
                wave.reset()
                thumbs.reset()
                lastHandAt = -1L
            }
            return null
        }
        lastHandAt = now
        val thumbFired = thumbs.onScore(thumbsScore)
        // Both detectors are updated on every frame with a hand, and thumbs-up wins when both
        // fire.
        val waveFired = wave.onPosition(handX)
        return thumbFired ?: waveFired
    }

    fun reset() {
        wave.reset()
        thumbs.reset()
        lastHandAt = -1L
    }
}
