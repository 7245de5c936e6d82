/*
 * Reads size-capped reply bodies and newline-ended callback lines from input streams, and turns an
 * OkHttp Call into a suspending function. The two readers stand alone. awaitMemoryReply shares one
 * CompletableDeferred between the coroutine and OkHttp's callback, so the caller never returns
 * before that callback has finished.
 */
package online.telderia.floravivo.memory

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.text.Charsets
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal fun readMemoryReply(input: InputStream, limit: Int = 100_000): String {
    require(limit >= 0)
    val bytes = ByteArrayOutputStream(minOf(limit, 8192))
    val buffer = ByteArray(4096)
    while (true) {
        // Asking for one byte more than the remaining room lets an oversize body be caught. With
        // limit 10 and 10 bytes held, a 1-byte read that returns data fails the check below, while
        // -1 ends the loop cleanly.
        val count = input.read(buffer, 0, minOf(buffer.size, limit - bytes.size() + 1))
        if (count == -1) break
        check(bytes.size() + count <= limit) { "The shared-memory reply was too large." }
        bytes.write(buffer, 0, count)
    }
    return bytes.toString(Charsets.UTF_8.name())
}

internal fun readMemoryCallbackLine(input: InputStream, limit: Int = 4096): String {
    val bytes = ByteArrayOutputStream(minOf(limit, 256))
    while (true) {
        val next = input.read()
        check(next >= 0) { "The connection callback was incomplete." }
        when {
            next == '\n'.code -> break
            // Only CR and printable ASCII 32..126 are kept, and only while fewer than limit bytes
            // are held. A NUL, a tab, a non-ASCII byte or any byte after the limit raises an
            // error.
            bytes.size() < limit && (next == '\r'.code || next in 32..126) -> bytes.write(next)
            else -> error("The connection callback was invalid or too large.")
        }
    }
    // Dropping one trailing CR makes a CRLF line and an LF line give the same text; a CR elsewhere
    // in the line is kept.
    return bytes.toString(Charsets.US_ASCII.name()).removeSuffix("\r")
}

/**
 * Enqueues the call and hands the response to [read] while it is still open; the response is
 * closed afterwards. Whether the call succeeds, fails or is cancelled, this also awaits OkHttp's
 * completion callback before returning, so no response can still be delivered afterwards.
 */
internal suspend fun <T> Call.awaitMemoryReply(
    finishReceivedAfterCancellation: Boolean = false,
    read: (Response) -> T,
): T {
    val completed = CompletableDeferred<Unit>()
    val value = try {
        suspendCancellableCoroutine<T> { continuation ->
            continuation.invokeOnCancellation {
                // With the flag set, cancelling the coroutine leaves the HTTP call running, so
                // onResponse can still read and close the body.
                if (!finishReceivedAfterCancellation) {
                    this@awaitMemoryReply.cancel()
                }
            }
            try {
                this@awaitMemoryReply.enqueue(object : Callback {
                    override fun onFailure(call: Call, error: IOException) {
                        try {
                            if (continuation.isActive) {
                                continuation.resumeWithException(error)
                            }
                        } finally {
                            completed.complete(Unit)
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        try {
                            response.use { received ->
                                if (continuation.isActive || finishReceivedAfterCancellation) {
                                    val value = read(received)
                                    if (continuation.isActive) continuation.resume(value)
                                }
                            }
                        } catch (error: Exception) {
                            if (continuation.isActive) continuation.resumeWithException(error)
                        } finally {
                            completed.complete(Unit)
                        }
                    }
                })
            } catch (error: Exception) {
                // If enqueue throws, no callback will come, so completed must be set here or the
                // awaits below would wait forever.
                completed.complete(Unit)
                if (continuation.isActive) continuation.resumeWithException(error)
            }
        }
    } catch (error: Throwable) {
        // NonCancellable lets the wait for the callback finish even after this coroutine is
        // cancelled; the original error is then rethrown.
        withContext(NonCancellable) { completed.await() }
        throw error
    }
    withContext(NonCancellable) { completed.await() }
    return value
}
