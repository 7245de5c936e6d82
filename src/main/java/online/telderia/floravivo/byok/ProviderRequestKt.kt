@file:JvmName("ProviderRequestKt")

package online.telderia.floravivo.byok

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/** Runs a provider turn while keeping the caller responsive to cancellation,
 *  including the interval before an OkHttp socket has been attached. Only the
 *  watcher is unconfined; the block itself runs in the caller's context. */
suspend fun <T> cancellableProviderTurn(
    mode: ResponseMode,
    timing: ((ProviderRequest.Timing) -> Unit)? = null,
    block: ProviderRequest.() -> T,
): T = coroutineScope {
    ensureActive()
    val request = ProviderRequest(ProviderRequest.budget(mode), timing = timing)
    // UNDISPATCHED enters awaitCancellation at once, so a cancel before block starts still reaches
    // request.cancel(). Unconfined runs that cancel on the cancelling thread even while the
    // caller's thread is blocked.
    val watcher = launch(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) {
        try { awaitCancellation() } catch (error: Throwable) {
            request.cancel(); throw error
        }
    }
    try {
        // This catches cancellation that arrived while the request and watcher were being set up.
        ensureActive()
        request.block()
    } finally {
        // finish() runs first, so the watcher's cancel() returns early and a normal end records no
        // "cancel".
        request.finish()
        watcher.cancel()
    }
}
