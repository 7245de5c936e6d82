/*
 * Immutable value holding one sensor's type, label, wake-up flag and current estimate.
 */
package online.telderia.floravivo.senses

data class SensorDescriptor(
    val type: Int,
    val label: String,
    val wakeUp: Boolean,
    val estimatedMilliAmps: Float,
)
