package online.telderia.floravivo.guard

import android.os.SystemClock

/**
 * One Guard capture at a time across the app. A capture holds a ticket of the media lease and,
 * while Flora's screen is bound, the screen's [Host]; [stop] ends the running capture (its
 * `current()` turns false) and the lease and host are released when it returns.
 */
object GuardMediaSession {

    /** The screen side: grants the microphone and camera only when nothing else holds them. */
    interface Host {
        fun tryAcquire(): Boolean
        /** Acquire while Flora may be off screen (recovery capture is on). */
        fun tryAcquireRecovery(): Boolean
        fun visible(): Boolean
        fun release(allowResume: Boolean)
    }

    private val lease = GuardMediaLease(SystemClock::elapsedRealtime)
    private var host: Host? = null
    /** True while the running capture was granted without Flora on screen. */
    private var recoveryHeld = false

    @Synchronized fun bind(host: Host) {
        this.host = host
    }

    @Synchronized fun unbind(host: Host) {
        if (this.host !== host) return
        this.host = null
        stop()
    }

    /** Flora left the screen: a capture granted on screen ends. */
    @Synchronized fun mainPaused() {
        if (!recoveryHeld) stop()
    }

    fun stop() = lease.stop()

    /**
     * Runs [block] holding the lease, or returns null when another capture runs or the screen
     * refuses. Off screen a capture runs only when [recovery] capture is on.
     */
    suspend fun <T> run(recovery: Boolean, block: suspend (current: () -> Boolean) -> T): T? {
        val ticket: Long
        val granted: Host?
        synchronized(this) {
            lease.activate()
            ticket = lease.admit() ?: return null
            granted = host
            val onScreen = granted?.visible() == true
            val ok = when {
                onScreen -> granted!!.tryAcquire()
                !recovery -> false
                else -> granted?.tryAcquireRecovery() ?: true
            }
            if (!ok) {
                lease.finish(ticket)
                return null
            }
            recoveryHeld = !onScreen
        }
        var resume = false
        try {
            return block { lease.current(ticket) }.also { resume = lease.current(ticket) }
        } finally {
            synchronized(this) {
                lease.finish(ticket)
                recoveryHeld = false
            }
            granted?.release(resume)
        }
    }
}
