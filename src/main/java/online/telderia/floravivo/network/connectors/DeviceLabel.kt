/*
 * Wraps a device-supplied name cut down to at most 96 printable ASCII characters. from returns
 * null for non-strings or blank results, and toString never shows the text.
 */
package online.telderia.floravivo.network.connectors

class DeviceLabel private constructor(val localDisplay: String) {
    override fun toString(): String = "[local device metadata]"

    companion object {
        internal fun from(value: Any?): DeviceLabel? {
            val sanitized = (value as? String)
                ?.filter { it.code in 32..126 }
                ?.take(96)
                ?.takeIf { it.isNotBlank() }
            return sanitized?.let { DeviceLabel(it) }
        }
    }
}
