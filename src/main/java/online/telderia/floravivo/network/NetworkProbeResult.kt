/*
 * Holds one probe outcome for an endpoint, with address, timing and TLS fields optional or false.
 */
package online.telderia.floravivo.network

data class NetworkProbeResult(
    val endpoint: NetworkEndpoint,
    val networkHandle: Long?,
    val observedAtMillis: Long,
    val state: NetworkProbeState,
    val address: String? = null,
    val elapsedMillis: Long? = null,
    val tlsVerified: Boolean = false,
)
