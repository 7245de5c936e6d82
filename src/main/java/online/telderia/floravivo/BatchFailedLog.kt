/*
 * Writes a memory_learn log event saying a failed batch applied nothing.
 */
package online.telderia.floravivo

internal class BatchFailedLog(private val model: FloraViewModel) {

    suspend fun log() {
        model.convLog.event("memory_learn", "batch failed, nothing applied")
    }
}
