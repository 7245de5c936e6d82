package online.telderia.floravivo.byok

/** Local input-pipeline stages, each with the failure reason reported when it fails. */
internal enum class GptLiveInputStage(val failureReason: String) {
    MICROPHONE_READ("GPT-Live microphone read failed."),
    LOCAL_DECODER("GPT-Live local decoder failed."),
    /**
     * Covers both reading the decoder result and matching it against a local Stop.
     */
    DECODER_RESULT("GPT-Live decoder result or local Stop matching failed."),
    LOCAL_STOP("GPT-Live local Stop handling failed."),
    RESAMPLER("GPT-Live input resampling failed."),
    PACING("GPT-Live input pacing failed."),
    SOCKET_SEND("GPT-Live input socket send failed.")
}
