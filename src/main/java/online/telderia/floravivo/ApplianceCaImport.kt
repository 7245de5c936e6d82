/*
 * Reads a certificate's bytes through a content provider on a small worker pool under a timeout,
 * so the calling coroutine never blocks on provider I/O. Each import first takes one of two
 * semaphore permits and registers an ApplianceImportOwnership. The permit comes back only when the
 * worker side and any cancellation cleanup have both reported done. On cancellation or timeout,
 * closing the stream and cancelling the source run on a separate cleanup pool. applianceCaInput
 * adapts a ContentResolver and Uri into the cancellable source the worker opens.
 */
package online.telderia.floravivo

import android.content.ContentResolver
import android.content.res.AssetFileDescriptor
import android.net.Uri
import android.os.CancellationSignal

import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * No core threads and a SynchronousQueue, so each task goes straight to one of at most two daemon
 * threads; a third concurrent submit is rejected with RejectedExecutionException.
 */
private val applianceImportWorkers = ThreadPoolExecutor(
    0,
    2,
    30,
    TimeUnit.SECONDS,
    SynchronousQueue<Runnable>(),
    ThreadFactory { runnable ->
        Thread(runnable, "flora-ca-import").apply { isDaemon = true }
    },
    ThreadPoolExecutor.AbortPolicy(),
)
/**
 * Two threads plus a two-slot queue, so a fifth outstanding cleanup task is rejected; core threads
 * may also time out after 30 seconds idle.
 */
internal val applianceImportCleanup = ThreadPoolExecutor(
    2,
    2,
    30,
    TimeUnit.SECONDS,
    ArrayBlockingQueue<Runnable>(2),
    ThreadFactory { runnable ->
        Thread(runnable, "flora-ca-close").apply { isDaemon = true }
    },
    ThreadPoolExecutor.AbortPolicy(),
).apply { allowCoreThreadTimeOut(true) }
/**
 * The semaphore, not the pools, bounds concurrent imports; permits are returned only by
 * releaseIfFinished.
 */
internal val applianceImportSlots = Semaphore(2)
internal val applianceImportIds = AtomicLong()
internal val applianceImports = ConcurrentHashMap<Long, ApplianceImportOwnership>()

/**
 * Includes imports that already returned to their caller but are still waiting on cleanup.
 */
internal fun pendingApplianceImportOperations(): Int =
    applianceImports.size

/**
 * Reads the selected certificate on a bounded worker pool, giving up after
 * [timeoutMillis]. At most two imports, including their cancellation cleanup,
 * may be outstanding at once.
 */
internal suspend fun importApplianceCaBytes(
    source: ApplianceCaInput,
    timeoutMillis: Long = 10_000L,
): ByteArray {
    // Out-of-range timeouts throw IllegalArgumentException before any permit is taken.
    require(timeoutMillis in 1L..10_000L)
    // Fails fast instead of waiting, so a third call while two imports are still held throws at
    // once.
    if (!applianceImportSlots.tryAcquire()) {
        throw IOException("Previous certificate provider operation is still finishing")
    }
    val ownership =
        ApplianceImportOwnership(source)
    applianceImports[ownership.id] =
        ownership
    // Stays false only if execute is never reached; the outer finally then does the bookkeeping
    // itself.
    val submitted =
        AtomicBoolean(false)
    return try {
        withTimeout(timeoutMillis) {
            suspendCancellableCoroutine { continuation ->
                // The worker pool takes at most two tasks; a rejected
                // submission is released and reported below.
                continuation.invokeOnCancellation {
                    // Hands the close and source cancel to the cleanup pool so a timed-out caller
                    // does not wait on the provider.
                    ownership.cancelOffCaller()
                }
                try {
                    submitted.set(true)
                    applianceImportWorkers.execute {
                    try {
                        // Keeps a task that starts after cancellation from opening the provider at
                        // all.
                        continuation.context.ensureActive()
                        val input = source.open()
                        // Published so cancelOffCaller can take and close the stream, unblocking a
                        // read in progress.
                        ownership.input.set(input)
                        continuation.context.ensureActive()
                        val bytes =
                            readApplianceCa(input) {
                                continuation.context.ensureActive()
                            }
                        // After a timeout the continuation is already cancelled, so the bytes are
                        // dropped rather than resumed.
                        if (continuation.isActive) {
                            continuation.resume(bytes)
                        }
                    } catch (error: Exception) {
                        if (continuation.isActive) {
                            continuation.resumeWithException(error)
                        }
                    } finally {
                        // getAndSet lets only one of worker and cleanup close the stream.
                        runCatching { ownership.input.getAndSet(null)?.close() }
                        runCatching { ownership.cancelSource() }
                        ownership.workerFinished()
                    }
                }
                } catch (error: Exception) {
                    // execute threw, so no worker exists; this path marks the worker side done
                    // itself.
                    ownership.cancelOffCaller()
                    ownership.workerFinished()
                    if (continuation.isActive) {
                        continuation.resumeWithException(error)
                    }
                }
            }
        }
    } finally {
        // When true, the worker or the catch above already called workerFinished, so skipping
        // avoids a second call.
        if (!submitted.get()) {
            ownership.cancelOffCaller()
            ownership.workerFinished()
        }
    }
}

internal fun applianceCaInput(
    resolver: ContentResolver,
    uri: Uri,
): ApplianceCaInput = object : ApplianceCaInput {
    // Passed to openAssetFileDescriptor so cancel() can abort an open that is still pending.
    private val signal =
        CancellationSignal()
    private val cancelled =
        AtomicBoolean(false)
    private val descriptor =
        AtomicReference<AssetFileDescriptor?>(null)

    override fun open(): InputStream {
        signal.throwIfCanceled()
        val opened =
            resolver.openAssetFileDescriptor(uri, "r", signal)
                ?: throw IOException("Certificate descriptor unavailable")
        descriptor.set(opened)
        // If cancel ran between the open and the set, it found no descriptor, so it is closed here
        // instead.
        if (cancelled.get()) {
            descriptor.getAndSet(null)?.close()
            throw InterruptedIOException("Certificate import cancelled")
        }
        return opened.createInputStream()
    }

    override fun cancel() {
        cancelled.set(true)
        // The descriptor is closed even if signal.cancel throws.
        try { signal.cancel() } finally {
            descriptor.getAndSet(null)?.close()
        }
    }
}
