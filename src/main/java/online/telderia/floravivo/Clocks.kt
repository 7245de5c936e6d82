package online.telderia.floravivo

import android.os.SystemClock

/**
 * Elapsed-realtime and wall-clock readings from replaceable sources.
 */
object Clocks {
    /** Sentinel timestamp value. */
    const val NEVER: Long = -(1L shl 61)

    // Replaceable sources; @Volatile so a swap on one thread is seen by reads on another.
    @Volatile
    internal var elapsedSource: () -> Long = { SystemClock.elapsedRealtime() }
    @Volatile
    internal var wallSource: () -> Long = { System.currentTimeMillis() }

    /**
     * Elapsed time never jumps; wall time can jump when the clock is set.
     */
    fun elapsed(): Long = elapsedSource()
    fun wall(): Long = wallSource()

    /**
     * Restores the system sources after either was replaced.
     */
    internal fun reset() {
        elapsedSource = { SystemClock.elapsedRealtime() }
        wallSource = { System.currentTimeMillis() }
    }
}
