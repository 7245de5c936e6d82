/*
 * Wraps a lazily created resource. The first use creates it under the lock and later uses reuse
 * it. After close, every use returns null without creating anything.
 */
package online.telderia.floravivo.byok

/** Serializes use with release; the resource is released at most once. */
internal class RealtimeOwnedResource<T>(
    private val create: () -> T,
    private val release: (T) -> Unit,
) {
    private val lock = Any()
    private var resource: T? = null
    private var closed = false
    @Volatile var releaseFailed = false
        private set

    fun <R> use(block: (T) -> R): R? = synchronized(lock) {
        if (closed) return null
        val current = resource ?: create().also { resource = it }
        block(current)
    }

    fun close() = synchronized(lock) {
        if (closed) return@synchronized
        closed = true
        val current = resource
        resource = null
        current?.let {
            // A failing release sets releaseFailed and rethrows the error. Closed is already true,
            // so a later close will not attempt another release.
            try { release(it) } catch (error: Throwable) {
                releaseFailed = true
                throw error
            }
        }
    }
}
