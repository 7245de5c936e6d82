/*
 * Logs the outcome of a memory-learning pass as memory_learn events, with each entry cut to 160
 * characters, and refreshes the memory UI when anything was learned.
 */
package online.telderia.floravivo

internal class MemoryLearnReport(
    private val model: FloraViewModel,
    private val epoch: Long,
    private val autoEpoch: Long,
    private val skipped: List<String>,
    private val alreadyKnown: List<String>,
    private val rawOps: String?,
    private val done: List<String>,
) {

    suspend fun report() {
        // If either epoch has moved on since this pass began, the report is stale and nothing is
        // logged.
        if (model.memoryEpoch.get() != epoch || model.autoMemoryEpoch.get() != autoEpoch) return
        for (s in skipped + alreadyKnown) {
            model.convLog.event("memory_learn", s.take(160))
        }
        when {
            rawOps == null -> model.convLog.event("memory_learn", "no reply from brain")
            done.isEmpty() -> model.convLog.event("memory_learn", "nothing new")
            else -> for (s in done) {
                model.convLog.event("memory_learn", s.take(160))
            }
        }
        if (done.isNotEmpty()) model.refreshMemoryUi()
    }
}
