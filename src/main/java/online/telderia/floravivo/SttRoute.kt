package online.telderia.floravivo

/** The speech recogniser decision in one place, so it cannot drift between call sites. */
object SttRoute {
    /** Whether the on-device Vosk model should be used rather than the platform recogniser. */
    fun voskFirst(
        voskReady: Boolean,
        language: VoiceLanguage.Setting,
        cloudUpload: Boolean,
        cloudOn: Boolean,
        platformAllowed: Boolean,
    ): Boolean =
        voskReady && (
            language == VoiceLanguage.Setting.ENGLISH || cloudUpload ||
                !cloudOn ||
                (language == VoiceLanguage.Setting.AUTO && !platformAllowed)
        )

    /** Whether an utterance may be uploaded for recognition: both flags must allow it. */
    fun useCloudUpload(cloudEnabled: Boolean, uploadAllowed: Boolean): Boolean =
        cloudEnabled && uploadAllowed
}
