package online.telderia.floravivo

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Keeps every background task owned, cancellable and unable to act after its stopped session. */
class StoppableWork {
    /**
     * Captures the generation at creation and becomes stale after the next stop().
     */
    class Ticket internal constructor(internal val generation: Long)

    class DeferredAction(
        internal val ticket: Ticket,
        internal val speechGeneration: Long,
        internal val action: () -> Unit
    )

    /**
     * The value is true for enrollment jobs.
     */
    private val jobs = mutableMapOf<Job, Boolean>()
    private var deferred: DeferredAction? = null
    private var generation = 0L

    @Synchronized fun ticket() = Ticket(generation)

    @Synchronized fun isCurrent(ticket: Ticket) = ticket.generation == generation

    @Synchronized fun requireCurrent(ticket: Ticket) {
        // CancellationException makes a coroutine end as cancelled rather than failed.
        if (!isCurrent(ticket)) throw CancellationException("Work stopped")
    }

    /** Runs a side effect only while the captured session is still current. */
    @Synchronized fun <T> guarded(ticket: Ticket, action: () -> T): T {
        // Check and action share the lock, so stop() cannot run between them.
        requireCurrent(ticket)
        return action()
    }

    /** Whether an enrollment job is still running. */
    @Synchronized fun enrollmentPending(): Boolean =
        jobs.any { (job, enrollment) -> enrollment && !job.isCompleted }

    fun launchEnrollment(scope: CoroutineScope, action: suspend (Ticket) -> Unit) =
        launchOwned(scope, enrollment = true, action)

    fun launchScreenRead(scope: CoroutineScope, action: suspend (Ticket) -> Unit) =
        launchOwned(scope, enrollment = false, action)

    private fun launchOwned(
        scope: CoroutineScope,
        enrollment: Boolean,
        action: suspend (Ticket) -> Unit
    ): Job {
        val job = synchronized(this) {
            if (enrollment) check(!enrollmentPending()) { "Previous enrollment is finishing" }
            val ticket = Ticket(generation)
            // LAZY means the job is registered before it can run, and it starts only after the
            // lock is released.
            scope.launch(start = CoroutineStart.LAZY) {
                requireCurrent(ticket)
                action(ticket)
            }.also {
                jobs[it] = enrollment
                it.invokeOnCompletion { _ -> synchronized(this) { jobs.remove(it) } }
            }
        }
        job.start()
        return job
    }

    /** Invalidates all tickets, drops the deferred action and cancels every owned job. */
    fun stop() {
        val cancelled = synchronized(this) {
            generation += 1
            deferred = null
            // Copied because completion handlers remove entries while jobs are cancelled.
            jobs.keys.toList()
        }
        cancelled.forEach { it.cancel() }
    }

    @Synchronized fun clearDeferred() {
        deferred = null
    }

    /** Stores one action to run once the given speech generation completes. */
    @Synchronized fun defer(ticket: Ticket, speechGeneration: Long, action: () -> Unit) {
        requireCurrent(ticket)
        // Only one slot, so this replaces any earlier deferred action.
        deferred = DeferredAction(ticket, speechGeneration, action)
    }

    /** The currently deferred action, if any. */
    @Synchronized fun completedSpeech() = deferred

    /**
     * Runs the deferred action at most once, and only while it is still pending, its ticket is
     * current and the speech generation matches.
     */
    @Synchronized fun runDeferred(completed: DeferredAction?, speechGeneration: Long): Boolean {
        val action = deferred
        // Identity check: a deferred action replaced or cleared since completedSpeech() is not
        // run.
        if (completed == null || action !== completed || !isCurrent(completed.ticket) ||
            completed.speechGeneration != speechGeneration
        ) return false
        // Cleared first, so the action cannot run twice even if it throws or re-enters.
        deferred = null
        completed.action()
        return true
    }
}
