/*
 * Received bytes, valid up to length, plus the sender's address text.
 */
package online.telderia.floravivo.network

internal data class SsdpPacket(
    val bytes: ByteArray,
    val length: Int,
    val source: String,
)
