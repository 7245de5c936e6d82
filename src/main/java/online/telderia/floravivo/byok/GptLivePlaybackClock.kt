package online.telderia.floravivo.byok

/**
 * Matches AudioTrack's frame play head against written PCM. Accepted writes are kept as a
 * FIFO of frame ranges marked zero or nonzero; [actual] reports true only while playing, the
 * head advanced within the last 100 ms of the caller-supplied time, and the head lies strictly
 * inside the first remaining range, which holds nonzero PCM.
 */
internal class GptLivePlaybackClock {
    private var lastHead = 0L
    private var progressedAt = Long.MIN_VALUE
    private val ranges = ArrayDeque<Range>()
    var writtenFrames = 0L
        private set

    fun written(bytes: ByteArray, offset: Int, count: Int) {
        require(offset >= 0 && count >= 0 && count % 2 == 0 && offset + count <= bytes.size)
        // Each frame is two bytes, so 960 bytes count as 480 frames.
        val frames = count / 2L
        val nonzero = (offset until offset + count).any { bytes[it] != 0.toByte() }
        val end = writtenFrames + frames
        val last = ranges.lastOrNull()
        // Adjacent writes of the same kind merge, so neighbouring ranges always differ in nonzero.
        if (last != null && last.nonzero == nonzero) {
            ranges.removeLast()
            ranges.addLast(Range(last.start, end, nonzero))
        } else {
            ranges.addLast(Range(writtenFrames, end, nonzero))
        }
        writtenFrames = end
    }

    fun actual(head: Long, playing: Boolean, nowMs: Long): Boolean {
        require(head >= 0L)
        if (head > lastHead) {
            lastHead = head
            progressedAt = nowMs
        }
        // Drops ranges the head has fully passed; they are not restored if a later head is
        // smaller.
        while (ranges.isNotEmpty() && ranges.first().end <= head) ranges.removeFirst()
        if (!playing || head <= 0L || head >= writtenFrames || progressedAt == Long.MIN_VALUE ||
            nowMs - progressedAt !in 0L..100L) return false
        val first = ranges.firstOrNull() ?: return false
        // Strict bounds reject a head on a range boundary, e.g. head 480 with range 480..960 gives
        // false.
        return head > first.start && head < first.end && first.nonzero
    }

    private data class Range(val start: Long, val end: Long, val nonzero: Boolean)
}
