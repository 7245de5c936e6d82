/*
 * Waits for the interrupted turn and every earlier memory job to finish, then erases stored
 * memories, the conversation log and the brain's conversation, and reports the outcome in UI
 * state. The clearing flags are reset in finally whatever happens. A message is then picked from
 * the result, written to the UI, and any caught throwable is rethrown last.
 */
package online.telderia.floravivo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

import online.telderia.floravivo.memory.MemoryErasureResult
import online.telderia.floravivo.memory.eraseMemory

internal suspend fun FloraViewModel.clearMemoryTask(
    interruptedTurn: Job?,
    oldMemoryJobs: List<Job>,
) {
    var result: MemoryErasureResult? = null
    var failure: Throwable? = null
    try {
        // Joining first means erasing starts only after these jobs have completed.
        interruptedTurn?.join()
        oldMemoryJobs.forEach { it.join() }
        result =
            eraseMemory(
                clearMemories = {
                    memory.clear()
                    update {
                        it.copy(
                            userLine = "",
                            floraLine = "",
                            history = emptyList(),
                            memoryFacts = emptyList(),
                        )
                    }
                },
                clearLog = { withContext(Dispatchers.IO) { convLog.clear() } },
                resetConversation = { directBrain.resetConversation() },
            )
        if (result.memoriesCleared) {
            refreshMemoryUi()
        }
    } catch (e: Throwable) {
        failure = e
    } finally {
        // Reset even on failure or cancellation, so another clear can be started.
        memoryClearing = false
        memoryClearJob = null
    }

    val finalResult = result
    val message =
        finalResult?.let { completed ->
            if (completed.complete) {
                "Memories and conversation history cleared."
            } else {
                completed.failureMessage
            }
        } ?: "Memory clearing was interrupted. Check saved memories before trying again."
    update {
        it.copy(
            status = if (finalResult?.complete == true) idleStatus(it) else message,
            memoryOperationStatus = message,
        )
    }
    // Rethrown only after the UI update, so cancellation still propagates.
    failure?.let { throw it }
}
