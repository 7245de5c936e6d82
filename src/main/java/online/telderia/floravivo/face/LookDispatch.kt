package online.telderia.floravivo.face

/**
 * At-most-once dispatch guard for one qualifying look dwell.
 *
 * Once a start succeeds, further attempts are refused until [reset]. A failed start leaves the guard
 * open, but attempts are spaced at least [retryCooldownMs] apart, counted from the last attempt
 * rather than the last success.
 */
class LookDispatch {
    private var accepted = false
    private var lastAttemptMs: Long? = null

    /** Runs [start] when the dwell is reached and nothing has been accepted yet; returns its result. */
    fun attempt(dwellReached: Boolean, nowMs: Long, start: () -> Boolean): Boolean {
        // The cooldown runs from the last attempt: a failed start at 1000 ms blocks retries until
        // 1500 ms.
        if (!dwellReached || accepted || lastAttemptMs?.let { nowMs - it < retryCooldownMs } == true) {
            return false
        }
        lastAttemptMs = nowMs
        // A start that returns false leaves the guard open, so the same dwell may retry after the
        // cooldown.
        accepted = start()
        return accepted
    }

    /** Re-arm (a later look may fire again). */
    fun reset() {
        accepted = false
        lastAttemptMs = null
    }

    private companion object {
        const val retryCooldownMs = 500L
    }
}
