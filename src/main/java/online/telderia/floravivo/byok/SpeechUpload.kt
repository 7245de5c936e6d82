package online.telderia.floravivo.byok

import okhttp3.Call

/**
 * Cancellation handle for one speech upload: cancelling aborts the attached call (or any call attached later)
 * and zeroes the held audio.
 */
class SpeechUpload(private val audio: ByteArray? = null) {
    private var call: Call? = null
    @Volatile var cancelled = false; private set
    /**
     * Cancelling wins in either order. A call attached after cancel() is cancelled at once and
     * never stored.
     */
    @Synchronized fun attach(value: Call) { if (cancelled) value.cancel() else call = value }
    @Synchronized fun cancel() { cancelled = true; call?.cancel(); call = null; audio?.fill(0) }
}
