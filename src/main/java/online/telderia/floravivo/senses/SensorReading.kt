package online.telderia.floravivo.senses

/**
 * A negative ageMillis makes the reading unusable, just as an age over ten seconds does.
 */
data class SensorReading(
    val type: Int,
    val label: String,
    val values: List<Float>,
    val unit: String,
    val ageMillis: Long,
    val accuracy: Int,
    val maximumRange: Float? = null
) {
    // Valid for its sensor type and no older than ten seconds.
    val usable: Boolean
        get() = SensorReadingValidity.accepts(type, values, maximumRange) &&
            ageMillis in 0..10_000
}
