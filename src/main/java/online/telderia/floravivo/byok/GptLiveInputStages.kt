package online.telderia.floravivo.byok

/** Tracks the current local input stage, starting at microphone read. */
internal class GptLiveInputStages {
    var current = GptLiveInputStage.MICROPHONE_READ

    fun <T> at(stage: GptLiveInputStage, operation: () -> T): T {
        // Set before running, so a throw inside operation leaves current naming the stage that
        // failed.
        current = stage
        return operation()
    }

    val failureReason: String get() = current.failureReason
}
