/*
 * Sends OkHttp requests asynchronously on behalf of a lifecycle run and suspends the caller until
 * a size-capped UTF-8 reply arrives. request creates the call, then under the lifecycle lock
 * checks the run and the continuation, runs admit, registers the call with the run and enqueues
 * it. The callbacks unregister the call and resume the continuation once. An outcome that arrives
 * after the run has stopped is reported as CancellationException.
 */
package online.telderia.floravivo.guard

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class GuardClientTransport(
  private val client: OkHttpClient,
  private val lifecycle: GuardClientLifecycle,
) {
  data class Reply(val code: Int, val body: String)

  suspend fun request(run: GuardClientLifecycle.Run, request: Request, admit: () -> Unit = {}): Reply =
    suspendCancellableCoroutine { cont ->
      val call = client.newCall(request)
      // Coroutine cancellation aborts the HTTP call, while stop aborts it through retire.
      cont.invokeOnCancellation { call.cancel() }
      try {
        // Checking, admitting, owning and enqueuing in one locked block means stop cannot run
        // between these steps. If the run is stale, effect throws and nothing is sent.
        lifecycle.effect(run) {
          if (!cont.isActive) throw CancellationException("Guard request cancelled")
          admit()
          lifecycle.own(run, call)
          call.enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
              lifecycle.forget(run, call)
              // Once the run has stopped, the IOException that retire's cancel produces is
              // reported as a cancellation.
              if (cont.isActive) cont.resumeWithException(if (lifecycle.isCurrent(run)) error else CancellationException("Guard client stopped"))
            }

            override fun onResponse(call: Call, response: Response) {
              try {
                response.use { reply ->
                  if (!cont.isActive) return
                  if (!lifecycle.isCurrent(run)) throw CancellationException("Guard client stopped")
                  // A declared length over the cap fails at once, while an unknown length (-1)
                  // goes on to the streamed check.
                  if ((reply.body?.contentLength() ?: 0L) > MAX_REPLY_BYTES) throw IOException("Guard response too large")
                  val bytes = reply.body?.byteStream()?.use { input ->
                    // Read one byte past the limit so oversized bodies can be detected.
                    val buffer = ByteArray(MAX_REPLY_BYTES + 1)
                    var size = 0
                    while (size < buffer.size) {
                      val read = input.read(buffer, size, buffer.size - size)
                      if (read < 0) break
                      size += read
                    }
                    // Worked example: a 65,537-byte body fills the buffer to 65,537 and is
                    // rejected. A 65,536-byte body stops when read returns -1 and is kept.
                    if (size > MAX_REPLY_BYTES) throw IOException("Guard response too large")
                    buffer.copyOf(size)
                  } ?: ByteArray(0)
                  // Checked again because stop may have run while the body was being read.
                  if (!lifecycle.isCurrent(run)) throw CancellationException("Guard client stopped")
                  if (cont.isActive) cont.resume(Reply(reply.code, String(bytes, Charsets.UTF_8)))
                }
              } catch (error: Exception) {
                // Passes on the size error, read failures and the stop cancellation to the caller.
                if (cont.isActive) cont.resumeWithException(error)
              } finally {
                lifecycle.forget(run, call)
              }
            }
          })
        }
      } catch (error: Exception) {
        // effect or admit threw, so the call may never have been enqueued. Cancelling and
        // forgetting it keeps the run from holding a dead call.
        call.cancel()
        lifecycle.forget(run, call)
        if (cont.isActive) cont.resumeWithException(error)
      }
    }

  companion object {
    /**
     * 64 × 1024 = 65,536 bytes.
     */
    const val MAX_REPLY_BYTES = 64 * 1024
  }
}
