/*
 * Runs a release action at most once under a lock and records whether that run threw.
 */
package online.telderia.floravivo.audio

internal class PcmOutputRelease {
    private var attempted = false

    @Volatile
    var succeeded = false
        private set

    @Synchronized
    fun attempt(release: () -> Unit) {
        if (attempted) return
        attempted = true
        succeeded = runCatching(release).isSuccess
    }
}
