/*
 * Collects teardown actions and runs them once, in reverse order, when close is first called.
 * Later calls to close do nothing. Actions added after close run at once. Failures from actions
 * are swallowed.
 */
package online.telderia.floravivo.network

internal class NetworkCleanup {
    private val actions = mutableListOf<() -> Unit>()
    private var closed = false

    fun add(action: () -> Unit) {
        val closeImmediately = synchronized(this) {
            if (closed) {
                true
            } else {
                actions += action
                false
            }
        }
        if (closeImmediately) {
            runCatching(action)
        }
    }

    fun register(start: () -> Unit, stop: () -> Unit): Boolean = synchronized(this) {
        if (closed) {
            false
        } else {
            actions += stop
            // start runs under the lock after its stop is queued, so close cannot slip in between
            // the two steps.
            start()
            true
        }
    }

    fun close() {
        val snapshot = synchronized(this) {
            if (closed) {
                return
            }
            closed = true
            actions.toList().also { actions.clear() }
        }
        // Actions run outside the lock, so they may call add without blocking.
        for (action in snapshot.asReversed()) runCatching(action)
    }
}
