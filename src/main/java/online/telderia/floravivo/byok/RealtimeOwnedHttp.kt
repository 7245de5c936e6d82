/*
 * Builds a client from a shared one but gives it its own dispatcher and connection pool. That way
 * release tears down only this client's calls, idle connections and executor.
 */
package online.telderia.floravivo.byok

import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.OkHttpClient

/** Owns its dispatcher and connection pool so release can cancel and evict them. */
internal class RealtimeOwnedHttp(
    shared: OkHttpClient,
    configure: OkHttpClient.Builder.() -> Unit = {},
) {
    private val dispatcher = Dispatcher()
    private val pool = ConnectionPool()
    val client: OkHttpClient = shared.newBuilder()
        .apply { configure() }
        .dispatcher(dispatcher)
        .connectionPool(pool)
        .build()

    fun release() {
        // Each step is wrapped separately, so a failure in one does not skip the others.
        runCatching { dispatcher.cancelAll() }
        runCatching { pool.evictAll() }
        runCatching { dispatcher.executorService.shutdown() }
    }
}
