package online.telderia.floravivo

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Tracks ordinary camera requests.
 *
 * The monotonic generation invalidates every admitted request at once. A request with nested
 * post-action work should call [requireCurrent] again before each side effect.
 */
class OrdinaryCameraRequests(private val allowed: (Boolean) -> Boolean) {
    /** Captures the generation and whether the request came from explicit UI when it was admitted. */
    class Ticket(internal val generation: Long, internal val explicitUi: Boolean)

    private var generation: Long = 0
    private val jobs = mutableSetOf<Job>()

    @Synchronized fun pending(): Boolean = jobs.any { !it.isCompleted }

    /** Fails fast once an invalidation or state transition has moved the request off the camera. */
    @Synchronized fun requireCurrent(ticket: Ticket) {
        if (ticket.generation != generation || !allowed(ticket.explicitUi)) {
            throw CancellationException("Camera request no longer authorized")
        }
    }

    /**
     * Serializes the final validation with a post-capture side effect. [action] must be
     * non-suspending and bounded.
     */
    @Synchronized fun <T> guarded(ticket: Ticket, action: () -> T): T {
        requireCurrent(ticket)
        return action()
    }

    /**
     * Starts one camera request. Call only after [pending] is false; otherwise this throws.
     */
    fun launch(
        scope: CoroutineScope,
        explicitUi: Boolean,
        action: suspend (Ticket) -> Unit,
    ): Job {
        val request: Job
        synchronized(this) {
            check(!pending()) { "Previous camera request is finishing" }
            val ticket = Ticket(generation, explicitUi)
            requireCurrent(ticket)
            request = scope.launch(start = CoroutineStart.LAZY) {
                requireCurrent(ticket)
                action(ticket)
            }
            jobs.add(request)
            request.invokeOnCompletion {
                synchronized(this@OrdinaryCameraRequests) { jobs.remove(request) }
            }
        }
        // Started lazily so the job is registered before its action can run.
        request.start()
        return request
    }

    /** Advances the boundary and cancels every admitted request. */
    fun invalidate() {
        val toCancel: List<Job>
        synchronized(this) {
            generation += 1
            toCancel = jobs.toList()
        }
        toCancel.forEach { it.cancel() }
    }
}
