/*
 * Closed set of states for the model file, from absent through downloading and verifying to ready,
 * unverified or failed. Absent and Failed also record partial byte counts.
 */
package online.telderia.floravivo.offline

sealed class ModelState {
    data class Absent(val partialBytes: Long = 0) : ModelState()
    data class Downloading(val doneBytes: Long, val totalBytes: Long, val bytesPerSecond: Long) : ModelState()
    data class Verifying(val totalBytes: Long) : ModelState()
    data class Ready(val sizeBytes: Long) : ModelState()
    data class Unverified(val sizeBytes: Long) : ModelState()
    data class Failed(val message: String, val partialBytes: Long) : ModelState()
}
