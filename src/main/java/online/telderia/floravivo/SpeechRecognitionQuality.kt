package online.telderia.floravivo

/** Normalized post-recognition evidence used to protect actions without blocking ordinary speech. */
data class SpeechRecognitionQuality(
    val text: String,
    val engine: String,
    val mean: Double? = null,
    val lowest: Double? = null,
    val alternatives: List<String> = emptyList(),
    val interrupted: Boolean = false,
)
