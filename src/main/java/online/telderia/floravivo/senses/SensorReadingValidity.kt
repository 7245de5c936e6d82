/*
 * Decides whether a sensor sample has a plausible shape for its Android sensor type;
 * SensorReading.usable calls accepts and adds its own age limit. An empty list or any non-finite
 * value fails first; unlisted types then pass.
 */
package online.telderia.floravivo.senses

import android.hardware.Sensor
import kotlin.math.abs

object SensorReadingValidity {
    const val MAX_HEADING_ACCURACY_RADIANS: Float = 6.2831855f

    // The device's maximum range only narrows the check when it is finite and
    // positive; otherwise the per-type value shape alone decides.
    fun accepts(type: Int, values: List<Float>, maximumRange: Float?): Boolean {
        if (values.isEmpty() || values.any { !it.isFinite() }) return false
        val range = maximumRange
            ?.takeIf { it.isFinite() && it > 0f }

        return when (type) {
            // Signed axes: only the magnitude is bounded, so -12 passes a range of 19.6 but fails
            // a range of 9.8.
            Sensor.TYPE_ACCELEROMETER,
            Sensor.TYPE_GYROSCOPE,
            Sensor.TYPE_MAGNETIC_FIELD,
            Sensor.TYPE_GRAVITY,
            Sensor.TYPE_LINEAR_ACCELERATION -> values.all { range == null || abs(it) <= range }

            Sensor.TYPE_LIGHT,
            Sensor.TYPE_PRESSURE,
            Sensor.TYPE_PROXIMITY ->
                values.all { it >= 0f && (range == null || it <= range) }

            Sensor.TYPE_RELATIVE_HUMIDITY ->
                values.all { it in 0f..100f && (range == null || it <= range) }

            Sensor.TYPE_AMBIENT_TEMPERATURE ->
                values.all { it >= -273.15f && (range == null || it <= range) }

            Sensor.TYPE_ROTATION_VECTOR -> acceptsRotationVector(values)
            else -> true
        }
    }

    /**
     * Needs three to five values, with the first four within -1..1. A fifth value passes only as
     * -1 or within 0..MAX_HEADING_ACCURACY_RADIANS. A missing fifth makes the let yield null,
     * which != false accepts. Example: [0.1, 0.2, 0.3, 0.9, -1] passes, while [0.1, 0.2] fails on
     * size.
     */
    private fun acceptsRotationVector(values: List<Float>): Boolean =
        values.size in 3..5 &&
            values.take(4).all { it in -1f..1f } &&
            values.getOrNull(4)?.let { it == -1f || it in 0f..MAX_HEADING_ACCURACY_RADIANS } != false
}
