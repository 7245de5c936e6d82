/*
 * Drives ReplySpeechOwner with recording callbacks: posted work waits in a list until runPosted,
 * and each callback appends one word to events, so the tests assert the exact order of stops,
 * releases and listener calls.
 */
package online.telderia.floravivo

import org.junit.Assert.assertEquals
import org.junit.Test

class ReplySpeechOwnerTest {
    private val events = mutableListOf<String>()
    private val posted = mutableListOf<() -> Unit>()
    private val owner = ReplySpeechOwner(
        enqueue = { posted += it },
        stopEngine = { events += "stop" },
        releaseAudio = { events += "release" },
        onStart = { events += "start" },
        onDone = { events += "done" },
        onFailure = { events += "failed" },
        onRange = { start, end -> events += "range $start-$end" },
    )

    /**
     * Copies and clears the queue before running it, so anything posted while it runs waits for
     * the next call.
     */
    private fun runPosted() = posted.toList().also { posted.clear() }.forEach { it() }

    @Test fun onlyTheLatestReplyRaisesCallbacksAndEndsAfterItsLastSegment() {
        val old = owner.begin(listOf(0))
        val reply = owner.begin(listOf(0, 6))
        val spoken = mutableListOf<String>()
        owner.enqueue(reply) { segment, _ -> spoken += segment.id; true }
        runPosted()
        assertEquals(reply.segments.map { it.id }, spoken)
        owner.onStart(old.segments[0].id) {}
        owner.onDone(old.segments[0].id) {}
        owner.onStart(reply.segments[0].id) {}
        // Segment offsets come from begin: the second segment starts at 6, so a range of 1 to 4
        // within it is reported as 7-10.
        owner.range(reply.segments[1].id, 1, 4)
        owner.onDone(reply.segments[0].id) {}
        owner.onDone(reply.segments[1].id) {}
        owner.onDone(reply.segments[1].id) {}
        assertEquals(listOf("start", "range 7-10", "release", "done"), events)
    }

    @Test fun aSegmentTheEngineRefusesFailsTheReplyOnce() {
        val reply = owner.begin(listOf(0, 3))
        owner.enqueue(reply) { _, index -> check(index == 0); true }
        runPosted()
        owner.fail(reply.segments[0].id)
        assertEquals(listOf("stop", "release", "failed"), events)
        val rejected = owner.begin(listOf(0))
        // Rejecting a reply and then cancelling add only release and failed, with no second stop.
        owner.reject(rejected)
        owner.cancel()
        runPosted()
        assertEquals(listOf("stop", "release", "failed", "release", "failed"), events)
    }
}
