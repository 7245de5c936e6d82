package online.telderia.floravivo.byok

import okhttp3.Call

/** Owner of every OkHttp call belonging to one cancellable provider turn. The
 *  time budget starts on the first attempt; once the request is cancelled,
 *  finished or out of time, attached calls are cancelled and new ones are
 *  refused. */
class ProviderRequest internal constructor(
    val budgetMs: Long,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000L },
    private val timing: ((Timing) -> Unit)? = null,
) {
    data class Timing(
        val phase: String,
        val provider: String,
        val elapsedMs: Long,
        val inferenceMs: Long,
        val attempt: Int,
        val durationMs: Long,
    )

    // Stays null until the first begin(), so the budget does not run while the turn is still being
    // set up.
    private var started: Long? = null
    private var attempt = 0
    private var cancelled = false
    private var finished = false
    private val born = clock()
    private val lock = Any()
    private val calls = linkedSetOf<Call>()

    // A zero or negative budget throws IllegalArgumentException here.
    init { require(budgetMs > 0) }

    /** Starts the request budget on the first use. Returns false once the
     *  request has been cancelled, finished or has timed out. */
    fun begin(provider: String): Boolean {
        synchronized(lock) {
            if (terminalError() != null) return false
            if (started == null) started = clock()
            attempt += 1
        }
        record("start", provider)
        return true
    }

    fun terminalError(): String? = synchronized(lock) {
        when {
            cancelled || finished -> "cancelled"
            // Timeout is only possible after begin(); before that only cancel or finish make the
            // request terminal.
            started?.let { clock() - it >= budgetMs } == true -> "timeout"
            else -> null
        }
    }

    // Before begin() this is the whole budget. The floor of 1 keeps callers from ever getting a
    // zero or negative timeout.
    fun remainingMs(): Long = synchronized(lock) {
        (budgetMs - (started?.let { clock() - it } ?: 0L)).coerceAtLeast(1L)
    }

    /** Transfers ownership of [call] to this request unless it is already
     *  terminal. A false return means the blocking `execute()` must not be
     *  launched. */
    fun attach(call: Call): Boolean = synchronized(lock) {
        // A refused call is cancelled here, so it is never left running without an owner.
        if (terminalError() != null) { call.cancel(); false } else { calls += call; true }
    }

    fun detach(call: Call) { synchronized(lock) { calls -= call } }

    fun cancel() {
        val active = synchronized(lock) {
            // A repeated cancel, or a cancel after finish(), does nothing and records no "cancel"
            // timing.
            if (cancelled || finished) return
            cancelled = true
            calls.toList()
        }
        // Calls are cancelled outside the lock, so Call.cancel() never runs while the lock is
        // held.
        active.forEach(Call::cancel)
        record("cancel", "")
    }

    internal fun finish() {
        // Clearing the set drops every reference; unlike cancel(), this records no timing.
        val active = synchronized(lock) { finished = true; calls.toList().also { calls.clear() } }
        active.forEach(Call::cancel)
    }

    internal fun activeCallCount(): Int = synchronized(lock) { calls.size }

    /** Records the time spent in a user-dependent auth phase separately from
     *  network inference. */
    fun <T> authWait(provider: String, block: () -> T): T {
        val start = clock()
        return try { block() } finally {
            // The floor guards against a clock that reads lower than the start value. Being in
            // finally, a throwing block is still recorded.
            val duration = (clock() - start).coerceAtLeast(0L)
            record("auth_wait", provider, duration)
        }
    }

    fun record(phase: String, provider: String, durationMs: Long = 0L) {
        // The sample is taken under the lock, but the callback runs outside it.
        val sample = synchronized(lock) {
            val now = clock()
            Timing(
                phase, provider,
                elapsedMs = (now - born).coerceAtLeast(0L),
                inferenceMs = started?.let { (now - it).coerceAtLeast(0L) } ?: 0L,
                attempt = attempt,
                durationMs = durationMs,
            )
        }
        // Diagnostics are instrumentation, never a reason to change an answer.
        runCatching { timing?.invoke(sample) }
    }

    companion object {
        fun budget(mode: ResponseMode): Long = when (mode) {
            // Budgets are in milliseconds: 25 s, 45 s and 120 s.
            ResponseMode.QUICK -> 25_000L
            ResponseMode.BALANCED -> 45_000L
            ResponseMode.THINKING -> 120_000L
        }
    }
}
