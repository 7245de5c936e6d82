/*
 * Result of one mDNS discovery session, with its found services, requested and failed types,
 * timing, binding and limit flags. Its coverage text is the same for every result.
 */
package online.telderia.floravivo.network

data class NetworkDiscoveryResult(
    val state: NetworkReadState,
    val services: List<NetworkService>,
    val requestedTypes: List<String>,
    val elapsedMillis: Long,
    val networkBound: Boolean,
    val addressResolutionSupported: Boolean,
    val responseLimitReached: Boolean,
    val failedTypes: List<String>,
) {
    val coverage: String
        get() = "Only services advertising the requested mDNS types during this session; sleeping, isolated or other-VLAN devices may be invisible. Names are unverified advertisements."
}
