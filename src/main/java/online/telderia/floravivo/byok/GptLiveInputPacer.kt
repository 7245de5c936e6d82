package online.telderia.floravivo.byok

/**
 * Platform-relative pacing for native GPT-Live input frames. [maxOpenLeadNs] bounds how far
 * the current time may run ahead of the schedule implied by the frames already sent.
 */
internal class GptLiveInputPacer {
    private val frameDurationNs = 62_500L
    private val maxOpenLeadNs = 200_000_000L
    private var firstSent: Long? = null
    private var frames = 0L
    private var nextEarliest = 0L

    fun delay(nowNanos: Long): Long {
        val first = firstSent ?: return 0L
        // Throws once now runs more than 200 ms past first + frames * 62.5 µs; e.g. 16,000 frames
        // sent set a 1 s schedule.
        require(nowNanos - (first + frames * frameDurationNs) <= maxOpenLeadNs)
        return (nextEarliest - nowNanos).coerceAtLeast(0L)
    }

    fun sent(nowNanos: Long, inputFrames: Int) {
        require(inputFrames in 1..4096)
        if (firstSent == null) firstSent = nowNanos
        frames += inputFrames
        // The next send waits for the schedule implied by all frames sent, e.g. 16,000 frames put
        // it 1 s after the first send, so a backlog is sent without waiting.
        nextEarliest = firstSent!! + frames * frameDurationNs
    }
}
