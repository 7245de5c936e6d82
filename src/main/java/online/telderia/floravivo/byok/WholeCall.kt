package online.telderia.floravivo.byok

import java.util.concurrent.TimeUnit
import okhttp3.Call

/** Caps an OkHttp call's whole-call timeout. */
object WholeCall {
    /**
     * OkHttp call timeouts govern Call.execute and body reads together, so readUtf8 obeys the same whole-call
     * deadline; connect and per-I/O socket timeouts remain with the client-owned limits. An existing shorter
     * timeout is kept.
     */
    fun bound(call: Call, capMs: Long): Call {
        // Zero would mean no deadline, so only a positive cap is allowed.
        require(capMs > 0) { "a whole-call deadline must be finite" }
        val current = call.timeout().timeoutNanos()
        // Okio treats 0 as no timeout, so zero is replaced too. For example, an existing 5s
        // timeout is kept, while 30s is lowered to 10s.
        if (current == 0L || current > TimeUnit.MILLISECONDS.toNanos(capMs)) call.timeout().timeout(capMs, TimeUnit.MILLISECONDS)
        return call
    }
}
