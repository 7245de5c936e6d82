package online.telderia.floravivo.face

import androidx.camera.core.ImageProxy

import java.util.concurrent.Executor

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Resumes with [image]. If the continuation is cancelled and the image is never delivered, the
 * cancellation handler closes it so the frame does not leak.
 */
fun CancellableContinuation<ImageProxy>.resumeRearImage(image: ImageProxy) {
    // If cancellation wins the race, the handler receives the image that was never delivered and
    // closes it, releasing the camera buffer.
    resume(image) { _, undelivered, _ -> undelivered.close() }
}

/**
 * Runs [block] on [main] and resumes with its result or failure. Skipped when the caller is no longer
 * active by the time it runs.
 */
suspend inline fun <T> runOnMain(
    main: Executor,
    crossinline block: () -> T,
): T =
    suspendCancellableCoroutine { cont ->
        main.execute {
            // A cancelled caller means block never runs, so its side effects do not happen after
            // cancellation.
            if (!cont.isActive) return@execute
            // runCatching turns an exception thrown by block into a failed resume for the
            // suspended caller.
            cont.resumeWith(runCatching(block))
        }
    }
