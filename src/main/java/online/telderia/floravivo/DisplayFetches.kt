/*
 * Runs one model read for display at a time: launch stops any earlier read, runs the fetch on the
 * IO dispatcher inside a cancellable provider turn, then hands the result to publish under the
 * same ticket.
 */
package online.telderia.floravivo

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import online.telderia.floravivo.byok.ProviderRequest
import online.telderia.floravivo.byok.ResponseMode
import online.telderia.floravivo.byok.cancellableProviderTurn

/** Single-slot lifecycle for display-bound model reads. */
class DisplayFetches {
    internal val work = StoppableWork()

    fun stop() = work.stop()

    fun launch(
        scope: CoroutineScope,
        fetch: (ProviderRequest) -> MediaCache.Result,
        publish: (MediaCache.Result) -> Unit,
    ): Job {
        // Stopping first leaves only the newest read in flight.
        work.stop()
        return work.launchScreenRead(scope) { ticket ->
            val result = withContext(Dispatchers.IO) {
                cancellableProviderTurn(ResponseMode.BALANCED) {
                    // Abort the attempt once a newer read has replaced this one.
                    work.requireCurrent(ticket)
                    fetch(this)
                }
            }
            // A read cancelled while the fetch ran throws here, so its result is never published.
            coroutineContext.ensureActive()
            work.guarded(ticket) { publish(result) }
        }
    }
}
