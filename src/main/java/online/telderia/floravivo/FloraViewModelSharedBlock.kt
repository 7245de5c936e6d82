package online.telderia.floravivo

import java.util.concurrent.CancellationException

import online.telderia.floravivo.memory.SharedMemory

/**
 * The shared-memory recall for a turn. A CancellationException is rethrown (never swallow
 * cooperative cancellation); any other recall failure gives a null block instead of a crash.
 */
internal suspend fun sharedBlock(shared: SharedMemory, text: String): String? = try {
    shared.recall(text)
} catch (e: CancellationException) {
    // This must be caught first; CancellationException is an Exception and would otherwise turn
    // into null.
    throw e
} catch (_: Exception) {
    null
}
