/*
 * Holds one parsed SSDP reply and the wall time it was seen.
 */
package online.telderia.floravivo.network

data class SsdpResponder(
    val address: String, val usn: String, val server: String, val observedAtMillis: Long,
)
