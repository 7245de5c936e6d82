package online.telderia.floravivo.memory

/**
 * Result of the memory erasure flow.
 *
 * `memoriesCleared` is the base success condition: saved memories must be forgotten.
 * [complete] additionally requires the conversation log and the conversation
 * context to have been cleared.
 */
data class MemoryErasureResult(
    val memoriesCleared: Boolean,
    val logCleared: Boolean = false,
    val conversationReset: Boolean = false,
) {
    val complete: Boolean
        get() = memoriesCleared && logCleared && conversationReset

    /**
     * Branches run in order: a failed memory clear reports nothing about the log or context, and a
     * complete result falls to the else text.
     */
    val failureMessage: String
        get() = when {
            !memoriesCleared ->
                "Memory could not be cleared. Saved memories remain. Please try again."

            // Must come before the log-only branch, which would also match when both failed.
            !logCleared && !conversationReset ->
                "Saved memories cleared. The conversation log and conversation context could not " +
                    "be cleared. Please try again."

            !logCleared ->
                "Saved memories cleared. The conversation log could not be deleted. Please try again."

            else ->
                "Saved memories and conversation log cleared. Conversation context could not be " +
                    "reset. Please try again."
        }
}
