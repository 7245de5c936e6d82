package online.telderia.floravivo

import kotlinx.coroutines.Job

/**
 * Typed send queued behind a memory clear: hands [clearJob], [queuedGeneration], the current
 * [listenGeneration] and a resubmit of [textRaw] to [dispatchTypedAfterMemoryClear].
 */
internal suspend fun FloraViewModel.submitTypedTurnAfterClear(
    clearJob: Job?,
    queuedGeneration: Long,
    textRaw: String
) {
    // listenGeneration is passed as a lambda, so it is read at dispatch time, not now.
    dispatchTypedAfterMemoryClear(
        clearJob,
        queuedGeneration,
        { listenGeneration },
        { submitTypedTurn(textRaw) }
    )
}
