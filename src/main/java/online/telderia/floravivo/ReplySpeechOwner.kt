package online.telderia.floravivo

/**
 * Decides which spoken reply owns the voice output. Only the latest reply, until it finishes,
 * fails, is rejected or cancelled, may raise start, done, failure and range callbacks; engine
 * callbacks for any other utterance id are ignored. Used on the main thread only.
 */
internal class ReplySpeechOwner(
    enqueue: (() -> Unit) -> Unit,
    private val stopEngine: () -> Unit,
    private val releaseAudio: () -> Unit,
    private val onStart: () -> Unit,
    private val onDone: () -> Unit,
    private val onFailure: () -> Unit,
    private val onRange: (Int, Int) -> Unit,
) {
    /** One utterance of a reply; [start] is its offset in the whole spoken text. */
    class Segment(val id: String, val start: Int)

    class Reply(val serial: Long, val segments: List<Segment>) {
        internal var started = false
        internal var done = 0
    }

    private val post = enqueue
    private var serial = 0L
    private var owner: Reply? = null

    /** A new reply with one segment per start offset; it takes ownership from any earlier one. */
    fun begin(starts: List<Int>): Reply {
        serial += 1
        val reply = Reply(serial, starts.mapIndexed { index, start -> Segment("flora-reply-$serial-$index", start) })
        owner = reply
        return reply
    }

    private fun owned(id: String?): Pair<Reply, Segment>? =
        owner?.let { reply -> reply.segments.firstOrNull { it.id == id }?.let { reply to it } }

    /** Speaks each segment in order, later on the main thread, while [reply] still owns output. */
    fun enqueue(reply: Reply, speak: (Segment, Int) -> Boolean) = post {
        if (owner !== reply) return@post
        val ok = runCatching { reply.segments.withIndex().all { (index, segment) -> speak(segment, index) } }
            .getOrDefault(false)
        if (!ok && owner === reply) end(reply, failed = true, stop = true)
    }

    /** A reply that cannot play: ownership ends and the failure is reported after this call. */
    fun reject(reply: Reply) {
        if (owner !== reply) return
        owner = null
        releaseAudio()
        post { onFailure() }
    }

    fun onStart(id: String?, then: () -> Unit = {}) {
        val (reply, _) = owned(id) ?: return
        if (!reply.started) {
            reply.started = true
            onStart.invoke()
        }
        then()
    }

    /** The reply is done when its last segment finishes. */
    fun onDone(id: String?, then: () -> Unit = {}) {
        val (reply, _) = owned(id) ?: return
        then()
        reply.done += 1
        if (reply.done >= reply.segments.size) end(reply, failed = false, stop = false)
    }

    fun fail(id: String?) {
        val (reply, _) = owned(id) ?: return
        end(reply, failed = true, stop = true)
    }

    fun range(id: String?, start: Int, end: Int) {
        val (_, segment) = owned(id) ?: return
        onRange(segment.start + start, segment.start + end)
    }

    fun runOwned(reply: Reply, action: () -> Unit) {
        if (owner === reply) action()
    }

    /** Drops ownership without any callback, so a stopped reply stays silent. */
    fun cancel() {
        owner = null
    }

    private fun end(reply: Reply, failed: Boolean, stop: Boolean) {
        if (owner !== reply) return
        owner = null
        if (stop) runCatching { stopEngine() }
        releaseAudio()
        if (failed) onFailure() else onDone.invoke()
    }
}
