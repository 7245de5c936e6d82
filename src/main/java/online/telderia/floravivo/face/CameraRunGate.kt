package online.telderia.floravivo.face

/**
 * Liveness authority for CameraX bind requests.
 *
 * Every [start] publishes a new run generation; [stop] advances the generation too, so requests
 * issued under an earlier run are invalidated.
 */
class CameraRunGate {
    @Volatile private var generation = 0L
    @Volatile private var running = false

    /**
     * Each start increments the generation even when already running, so tickets from an earlier
     * start stop matching.
     */
    @Synchronized fun start(): Long { generation++; running = true; return generation }
    @Synchronized fun stop() { generation++; running = false }

    /** Snapshot of the current generation for a later [ifCurrent]; null when stopped. */
    @Synchronized fun ticket(): Long? = generation.takeIf { running }

    /**
     * Runs [bind] only if the gate is running and [ticket] is still the live generation; the check
     * and the effect happen under the same monitor as [start] and [stop].
     */
    @Synchronized fun ifCurrent(ticket: Long, bind: () -> Unit): Boolean {
        // bind runs while holding the monitor, so start and stop wait until it returns.
        if (!running || ticket != generation) return false
        bind()
        return true
    }
}
