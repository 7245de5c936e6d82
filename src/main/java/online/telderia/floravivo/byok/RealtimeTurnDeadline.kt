/*
 * Keeps at most one scheduled timeout ticket and lets at most one terminal claim succeed. arm
 * schedules a ticket through the gate and reuses an identical pending one. Expiry and
 * claimInputFailure both go through claimTerminal under the lifecycle lock.
 */
package online.telderia.floravivo.byok

/** One bounded occupancy ticket may exist; its first terminal must win. */
internal class RealtimeTurnDeadline(
    private val lifecycle: Any,
    private val gate: RealtimeTurnGate,
    private val schedule: (Runnable, Long) -> Unit,
    private val unschedule: (Runnable) -> Unit,
    private val open: () -> Boolean,
    private val timedOut: (Phase) -> Unit,
) {
    enum class Phase(val millis: Long) {
        TRANSCRIPTION(30_000),
        RESPONSE_ACK(30_000),
        GENERATION(45_000),
    }

    class Ticket internal constructor(
        val epoch: Long,
        val phase: Phase,
        val key: String,
    ) { internal lateinit var task: Runnable }

    private var pending: Ticket? = null
    private var closed = false

    @Volatile
    var terminationClaimed = false
        private set

    fun arm(epoch: Long, phase: Phase, key: String): Ticket? {
        // Stays null when the gate does not run the block, or when the deadline is closed, already
        // claimed or not open.
        var result: Ticket? = null
        synchronized(lifecycle) {
            gate.forEpoch(epoch) {
                if (closed || terminationClaimed || !open()) return@forEpoch
                val current = pending
                // A matching pending ticket is returned as is, so repeated arms do not restart its
                // timer.
                if (current != null && current.epoch == epoch &&
                    current.phase == phase && current.key == key
                ) {
                    result = current
                    return@forEpoch
                }
                cancelPendingLocked()
                val ticket = Ticket(epoch, phase, key)
                // The task is bound to this exact ticket, so expire can tell whether the ticket
                // was cleared or replaced.
                ticket.task = Runnable { expire(ticket) }
                pending = ticket
                schedule(ticket.task, phase.millis)
                result = ticket
            }
        }
        return result
    }

    fun clear(ticket: Ticket): Boolean = synchronized(lifecycle) {
        // Uses identity comparison, so a stale ticket cannot cancel a newer one.
        if (pending !== ticket) return@synchronized false
        cancelPendingLocked()
        true
    }

    fun clear(epoch: Long, phase: Phase, key: String): Boolean = synchronized(lifecycle) {
        val current = pending
        if (current == null || current.epoch != epoch || current.phase != phase ||
            current.key != key
        ) return@synchronized false
        cancelPendingLocked()
        true
    }

    fun cancelPending() {
        synchronized(lifecycle) { cancelPendingLocked() }
    }

    fun close() {
        synchronized(lifecycle) {
            closed = true
            cancelPendingLocked()
        }
    }

    fun claimInputFailure(epoch: Long, id: String): Boolean =
        claimTerminal(epoch) { gate.consumeTranscript(id) }

    /**
     * The caller must hold the lifecycle lock. Pending is nulled first, so a task that already
     * fired and is waiting for the lock finds itself no longer pending.
     */
    private fun cancelPendingLocked() {
        val current = pending
        pending = null
        if (current != null) unschedule(current.task)
    }

    private fun claimTerminal(epoch: Long, current: () -> Boolean): Boolean {
        var claimed = false
        synchronized(lifecycle) {
            gate.forEpoch(epoch) {
                if (closed || terminationClaimed || !open()) return@forEpoch
                if (!current()) return@forEpoch
                cancelPendingLocked()
                // Never reset, so after the first claim every later arm or claim does nothing.
                terminationClaimed = true
                claimed = true
            }
        }
        return claimed
    }

    private fun expire(ticket: Ticket) {
        // A timer that fires after its ticket was cleared or replaced fails the identity check and
        // reports nothing. timedOut runs outside the lock.
        if (claimTerminal(ticket.epoch) { pending === ticket }) {
            timedOut(ticket.phase)
        }
    }
}
