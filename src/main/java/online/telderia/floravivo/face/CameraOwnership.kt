package online.telderia.floravivo.face

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Ordering enforcer for exclusive camera use between the resident preview and capture sessions.
 *
 *  - [sessions] mutually excludes capture sessions: one capture at a time owns the hardware.
 *  - [captureOwned] blocks resident rebinds for the whole session. It is written only on the
 *    [main] context, from inside [capture].
 */
class CameraOwnership(private val main: CoroutineContext) {

    /**
     * Volatile so a caller of mayBind on another thread sees the latest write.
     */
    @Volatile
    var captureOwned: Boolean = false
        private set

    private val sessions = Mutex()

    /** Rebind requests refused since the current capture session started. */
    @Volatile
    var deferredRebinds: Int = 0
        private set

    /** Whether the preview may drive the hardware now; a refusal is counted in [deferredRebinds]. */
    fun mayBind(): Boolean {
        if (!captureOwned) return true
        deferredRebinds++
        return false
    }

    /**
     * Runs [session] while it owns the hardware, i.e. between [acquire] and [release]. Releasing
     * and restoring run in a [NonCancellable] section so they survive cancellation, and sessions
     * never overlap their own shutdown.
     */
    suspend fun <T> capture(
        acquire: () -> Unit,
        release: () -> Unit,
        restore: suspend () -> Unit,
        session: suspend () -> T,
    ): T = sessions.withLock {
        // The mutex is held through the finally block, so a waiting session starts only after the
        // previous release and restore finish.
        try {
            withContext(main) {
                // Ownership is set before acquire, so a rebind attempted during acquire is already
                // refused.
                captureOwned = true
                deferredRebinds = 0
                acquire()
            }
            // The session runs in the caller's context, not on main.
            session()
        } finally {
            // Release and restore even when the caller was cancelled.
            withContext(NonCancellable) {
                withContext(main) {
                    captureOwned = false
                    release()
                }
                // Restore runs after ownership is cleared, so a resident rebind it triggers passes
                // mayBind.
                restore()
            }
        }
    }
}
