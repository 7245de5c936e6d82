/*
 * Holds one timed offline-model run: load and first-answer times in milliseconds, engine benchmark
 * rates, and memory in megabytes before and after.
 */
package online.telderia.floravivo.offline

data class LocalBrainMeasurement(
    val ok: Boolean, val message: String, val backend: String,
    val engineInitMs: Long, val firstAnswerMs: Long, val reply: String,
    val decodeTokensPerSecond: Double, val prefillTokensPerSecond: Double,
    val timeToFirstTokenSeconds: Double, val rssBeforeMb: Long, val rssAfterMb: Long,
    val pssAfterMb: Long, val availBeforeMb: Long, val availAfterMb: Long,
    val lowMemory: Boolean,
) {
    /**
     * Milliseconds become seconds by dividing by 1000.0, so 2350 shows as 2.35s; the reply is cut
     * to 120 characters, and a failed run shows only its message.
     */
    fun summary(): String = if (ok) {
        "Offline brain ($backend): loaded in ${engineInitMs / 1000.0}s, first answer in ${firstAnswerMs / 1000.0}s, first word ${"%.1f".format(timeToFirstTokenSeconds)}s, ${"%.1f".format(decodeTokensPerSecond)} tokens/s, app memory ${rssBeforeMb}→${rssAfterMb} MB, phone free ${availBeforeMb}→${availAfterMb} MB. Reply: ${reply.take(120)}"
    } else "Offline brain test failed: $message"
}
