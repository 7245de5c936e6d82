/*
 * Holds a CA check outcome, optionally with its SHA-256 and expiry time.
 */
package online.telderia.floravivo.network.connectors

data class EndpointCaPreview(val state: EndpointCaState, val sha256: String? = null, val validUntilMillis: Long? = null)
