package online.telderia.floravivo

import java.io.InputStream
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

// Tracks one import: its slot is released only after both the worker and any
// scheduled cancellation cleanup have finished.
internal class ApplianceImportOwnership(
    val source: ApplianceCaInput,
) {
    val id = applianceImportIds.incrementAndGet()
    val input =
        AtomicReference<InputStream?>(null)
    private val cleanupInput =
        AtomicReference<InputStream?>(null)
    private val cleanupScheduled =
        AtomicBoolean(false)
    private val cancelClaimed =
        AtomicBoolean(false)
    private val workerDone =
        AtomicBoolean(false)
    /**
     * Starts true, so without scheduled cleanup the worker finishing alone releases the slot.
     */
    private val cleanupDone =
        AtomicBoolean(true)
    private val released =
        AtomicBoolean(false)

    fun cancelSource() {
        // Cancel at most once; the worker and the cleanup task may both get here.
        if (cancelClaimed.compareAndSet(false, true)) {
            source.cancel()
        }
    }

    @Synchronized
    fun cancelOffCaller() {
        if (released.get()) return
        // Repeated cancellation schedules only one cleanup task.
        if (!cleanupScheduled.compareAndSet(false, true)) return
        // Cleared before scheduling so the worker cannot release the slot while cleanup is
        // pending.
        cleanupDone.set(false)
        // Takes the stream from the worker so only one side closes it.
        cleanupInput.set(input.getAndSet(null))
        try {
            applianceImportCleanup.execute {
                runCatching { cancelSource() }
                runCatching { cleanupInput.getAndSet(null)?.close() }
                cleanupDone.set(true)
                releaseIfFinished()
            }
        } catch (_: RejectedExecutionException) {
            // The cleanup pool is full; the slot stays held.
        }
    }

    @Synchronized
    fun workerFinished() {
        workerDone.set(true)
        releaseIfFinished()
    }

    @Synchronized
    private fun releaseIfFinished() {
        // released makes the permit and map entry go back exactly once.
        if (workerDone.get() && cleanupDone.get() && released.compareAndSet(false, true)) {
            applianceImports.remove(id)
            applianceImportSlots.release()
        }
    }
}
