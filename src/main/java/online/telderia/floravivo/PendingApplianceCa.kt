/*
 * Holds an endpoint's pending CA bytes with their fingerprint and optional expiry. The bytes are
 * copied in and out so the stored copy cannot change, and toString hides the contents.
 */
package online.telderia.floravivo

import online.telderia.floravivo.network.NetworkEndpoint

class PendingApplianceCa internal constructor(
    val endpoint: NetworkEndpoint,
    bytes: ByteArray,
    val fingerprint: String,
    val validUntilMillis: Long?,
) {
    private val payload = bytes.copyOf()

    fun bytes(): ByteArray = payload.copyOf()

    override fun toString(): String = "[pending endpoint CA]"
}
