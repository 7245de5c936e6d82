package online.telderia.floravivo.byok

/**
 * Records whether the local audio and decoder release calls completed without throwing.
 * A failure is sticky; the results are published to the volatile fields by [complete].
 */
internal class GptLiveLocalCleanup {
    private var audioFailed = false
    private var decoderFailed = false

    @Volatile var audioReleased = false
        private set

    @Volatile var decoderReleased = false
        private set

    fun audio(release: () -> Unit) {
        // Exceptions are swallowed so the decoder release can still run; repeated calls can set a
        // failure but never clear it.
        if (runCatching(release).isFailure) audioFailed = true
    }

    fun decoder(release: () -> Unit) {
        if (runCatching(release).isFailure) decoderFailed = true
    }

    /**
     * Until this runs both published fields read false, meaning unreleased.
     */
    fun complete() {
        audioReleased = !audioFailed
        decoderReleased = !decoderFailed
    }
}
