package online.telderia.floravivo.byok

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Latch for local resources whose release could not be proven. An incomplete decoder
 * release also quarantines audio.
 */
internal class GptLiveCleanupQuarantine {
    private val audioUnsafe = AtomicBoolean(false)
    private val decoderUnsafe = AtomicBoolean(false)

    /**
     * Flags only move from false to true; a later successful release never clears them.
     */
    fun record(audioReleased: Boolean, decoderReleased: Boolean) {
        if (!audioReleased) audioUnsafe.set(true)
        if (!decoderReleased) decoderUnsafe.set(true)
    }

    /**
     * A failed decoder release alone also makes this true, so audio stays quarantined whenever the
     * decoder is.
     */
    val audioQuarantined: Boolean get() = audioUnsafe.get() || decoderUnsafe.get()
    val decoderQuarantined: Boolean get() = decoderUnsafe.get()
}
