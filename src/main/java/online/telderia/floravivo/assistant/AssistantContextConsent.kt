/*
 * Stores one pending request time and lets it be consumed once, succeeding only within 30 seconds
 * of the request.
 */
package online.telderia.floravivo.assistant

class AssistantContextConsent(
    private val monotonicMillis: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    private var requestedAt: Long? = null

    fun request() { requestedAt = monotonicMillis() }
    fun cancel() { requestedAt = null }

    fun consume(): Boolean {
        val started = requestedAt ?: return false
        requestedAt = null
        val elapsed = monotonicMillis() - started
        // A clock that reads earlier than the request gives a negative elapsed value, which is
        // rejected.
        return elapsed in 0 until 30_000L
    }
}
