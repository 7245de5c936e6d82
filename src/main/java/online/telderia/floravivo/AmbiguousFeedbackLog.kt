/*
 * Writes a memory_learn log event noting that ambiguous listening feedback was skipped.
 */
package online.telderia.floravivo

internal class AmbiguousFeedbackLog(private val model: FloraViewModel) {

    suspend fun log() {
        model.convLog.event("memory_learn", "skipped: ambiguous listening feedback")
    }
}
