/*
 * Numbers listening attempts so that results from a cancelled or superseded attempt can be
 * ignored; settle succeeds at most once per epoch.
 */
package online.telderia.floravivo

internal class ListenEpoch {
    private var version = 0L
    private var settled = true

    @Synchronized
    fun begin(): Long {
        settled = false
        version += 1
        return version
    }

    @Synchronized
    fun cancel() {
        version += 1
        settled = true
    }

    @Synchronized
    fun active(epoch: Long) = epoch == version && !settled

    @Synchronized
    fun settle(epoch: Long): Boolean {
        if (!active(epoch)) return false
        settled = true
        return true
    }
}
