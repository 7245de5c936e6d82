/*
 * A one-shot cancel flag that owns at most one Closeable. Whichever of attach and cancel runs
 * second closes it, so a resource attached after cancel is closed at once.
 */
package online.telderia.floravivo.network

import java.io.Closeable

class SsdpCancellation {
    private var owned: Closeable? = null

    @Volatile
    var cancelled: Boolean = false
        private set

    fun attach(resource: Closeable) {
        val closeNow = synchronized(this) {
            if (cancelled) {
                true
            } else {
                // A second attach throws IllegalStateException.
                check(owned == null)
                owned = resource
                false
            }
        }
        if (closeNow) resource.close()
    }

    fun cancel() {
        val resource = synchronized(this) {
            cancelled = true
            owned.also { owned = null }
        }
        // Closed outside the lock; close failures are ignored.
        resource?.runCatching { close() }
    }
}
