/*
 * Clears saved memories, then the log, then the conversation context, and reports each outcome in
 * a MemoryErasureResult; every step goes through a wrapper that turns exceptions into failed
 * Results.
 */
package online.telderia.floravivo.memory

import java.util.concurrent.CancellationException

suspend fun eraseMemory(
    clearMemories: suspend () -> Unit,
    clearLog: suspend () -> Boolean,
    resetConversation: suspend () -> Unit,
): MemoryErasureResult {
    // If saved memories cannot be cleared, stop here without touching the log
    // or the conversation context.
    if (eraseMemoryAttempted(clearMemories).isFailure) {
        return MemoryErasureResult(
            memoriesCleared = false,
            logCleared = false,
            conversationReset = false,
        )
    }
    // A thrown exception and a false return both count as not cleared.
    val logCleared = eraseMemoryAttempted(clearLog).getOrDefault(false)
    val conversationReset = eraseMemoryAttempted(resetConversation).isSuccess
    return MemoryErasureResult(
        memoriesCleared = true,
        logCleared = logCleared,
        conversationReset = conversationReset,
    )
}

private suspend fun <T> eraseMemoryAttempted(operation: suspend () -> T): Result<T> = try {
    Result.success(operation())
} catch (cause: CancellationException) {
    // Rethrown so that coroutine cancellation is not recorded as a failed step.
    throw cause
} catch (cause: Exception) {
    Result.failure(cause)
}
