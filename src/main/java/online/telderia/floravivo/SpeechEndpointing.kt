package online.telderia.floravivo

internal object SpeechEndpointing {
    const val MIN_LENGTH_MS = 1_000

    /** Silence after which an utterance counts as complete. */
    const val COMPLETE_SILENCE_MS = 1_800

    /** Silence after which an utterance counts as possibly complete. */
    const val POSSIBLY_COMPLETE_SILENCE_MS = 1_500

    const val WATCHDOG_MS = 25_000L
    const val WATCHDOG_GRACE_MS = 2_000L

    /**
     * Only codes 12, 13 and 14 count; every other code returns false.
     */
    fun isLanguageError(error: Int): Boolean =
        error == 13 ||
            error == 12 ||
            error == 14
}
