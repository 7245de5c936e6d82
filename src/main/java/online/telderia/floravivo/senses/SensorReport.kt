/*
 * Turns one sensor observation into a single spoken paragraph. The installed labels are always
 * included. With detailed set, it adds fresh readings, an exclusion note and an unavailable count,
 * then ends with a fixed disclaimer.
 */
package online.telderia.floravivo.senses

import java.util.Locale

data class SensorReport(
    val observedAtMillis: Long,
    val installed: List<SensorDescriptor>,
    val readings: List<SensorReading> = emptyList(),
    val unavailable: Map<Int, String> = emptyMap()
) {
    fun summary(detailed: Boolean): String {
        return buildString {
            append("This phone reports ${installed.size} sensor types: ")
            append(installed.joinToString(separator = ", ") { it.label }.ifEmpty { "none available to this app" })
            append(". ")
            if (detailed) {
                // Only readings that are valid for their type and 0..10000 ms old are spoken. Each
                // shows at most four values, formatted to two decimals with Locale.ROOT so the
                // decimal separator stays fixed; 9.80665 becomes 9.81.
                val fresh = readings.filter(SensorReading::usable)
                if (fresh.isEmpty()) {
                    append("No fresh sensor reading arrived during this short check. ")
                } else {
                    append(
                        fresh.joinToString(separator = "; ") { reading ->
                            "${reading.label}: ${reading.values.take(4).joinToString { "%.2f".format(Locale.ROOT, it) }} ${reading.unit}"
                        }
                    ).append(". ")
                }
                // Checked against the full list, so this note can follow readings that were shown.
                if (readings.any { !it.usable }) {
                    append("Old or invalid samples were excluded. ")
                }
                if (unavailable.isNotEmpty()) {
                    append("${unavailable.size} requested sensor types could not provide a reading. ")
                }
            }
            append("These are local observations, not medical readings or a network-security test. ")
            append("Camera, microphone and location have separate controls.")
        }
    }
}
