package online.telderia.floravivo

/**
 * Separates a durable owner stop from the in-memory authority to resume after a foreground
 * action. Foreground control clears persisted stop and this in-memory grant together.
 *
 * In-memory only fails closed across process death. All mutations and reads serialize on the
 * policy monitor.
 */
class OwnerStopPolicy(private val requireForegroundGrant: Boolean = true) {
    interface Storage {
        fun readStopped(): Boolean?
        fun writeStopped(stopped: Boolean): Boolean
    }

    // Without a required foreground grant the policy starts authorized.
    private var foregroundAuthorized = !requireForegroundGrant

    @Synchronized
    fun stop(storage: Storage): Boolean {
        foregroundAuthorized = false
        return runCatching { storage.writeStopped(true) }.getOrDefault(false)
    }

    @Synchronized
    fun authorizeForeground(storage: Storage): Boolean {
        foregroundAuthorized = false
        val persisted = runCatching { storage.writeStopped(false) }.getOrDefault(false)
        if (persisted) foregroundAuthorized = true
        return persisted
    }

    @Synchronized
    fun isStopped(storage: Storage): Boolean {
        if (!foregroundAuthorized) return true
        // Unreadable durable state cannot prove an unconsumed stop was cleared. Therefore an
        // already-admitted request must also fail closed; a later persisted-clear success is
        // required before continuing.
        val persisted = runCatching(storage::readStopped).getOrNull()
        if (persisted != false) foregroundAuthorized = false
        return !foregroundAuthorized
    }
}
