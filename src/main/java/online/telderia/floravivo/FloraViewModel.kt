package online.telderia.floravivo

import kotlinx.coroutines.Job

/**
 * Waits for a pending memory clear, then submits the typed turn only if no
 * newer generation has superseded it in the meantime.
 */
internal suspend fun dispatchTypedAfterMemoryClear(
    clearJob: Job?,
    queuedGeneration: Long,
    currentGeneration: () -> Long,
    submit: () -> Unit,
) {
    clearJob?.join()
    // If the generation changed during the wait, the queued turn is dropped without notice.
    if (currentGeneration() == queuedGeneration) submit()
}
