@file:JvmName("OrdinaryCameraRequestsKt")

package online.telderia.floravivo

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Runs [restore] in a non-cancellable context so it completes even when the caller is cancelled. */
suspend fun restoreOrdinaryCamera(restore: suspend () -> Unit) = withContext(NonCancellable) {
    restore()
}
