/*
 * Decides whether a connector may contact an endpoint. The endpoint must be a private address
 * literal reached over TLS with local-link scope. The network must be available, not a VPN, and on
 * Wi-Fi or Ethernet. NetworkAddressPolicy.permitted has the final say.
 */
package online.telderia.floravivo.network.connectors

import online.telderia.floravivo.network.EndpointScope
import online.telderia.floravivo.network.NetworkAddressPolicy
import online.telderia.floravivo.network.NetworkEndpoint
import online.telderia.floravivo.network.NetworkReadState
import online.telderia.floravivo.network.NetworkSnapshot
import online.telderia.floravivo.network.NetworkTransport

internal object ConnectorEndpointPolicy {
    fun isPrivateLiteral(endpoint: NetworkEndpoint): Boolean {
        if (!endpoint.tls || endpoint.scope != EndpointScope.LOCAL_LINK) return false
        // A host that is not an address literal returns false here.
        val address = NetworkAddressPolicy.literal(endpoint.host)?.address ?: return false
        val first = address[0].toInt() and 0xff
        val second = address[1].toInt() and 0xff
        return when (address.size) {
            // Covers the IPv4 ranges 10/8, 172.16/12, 192.168/16 and 169.254/16; for example,
            // 172.20.x.x passes and 172.32.x.x does not.
            4 -> first == 10 || first == 172 && second in 16..31 ||
                first == 192 && second == 168 || first == 169 && second == 254
            // Covers IPv6 fc00::/7, with the first byte masked by 0xfe, and fe80::/10, with the
            // second byte masked by 0xc0.
            16 -> (address[0].toInt() and 0xfe) == 0xfc ||
                first == 0xfe && (address[1].toInt() and 0xc0) == 0x80
            else -> false
        }
    }

    fun permitted(endpoint: NetworkEndpoint, snapshot: NetworkSnapshot): Boolean {
        val address = NetworkAddressPolicy.literal(endpoint.host) ?: return false
        if (!isPrivateLiteral(endpoint)) return false
        if (snapshot.state != NetworkReadState.AVAILABLE || snapshot.vpn) return false
        val eligible = snapshot.transports.any {
            it == NetworkTransport.WIFI || it == NetworkTransport.ETHERNET
        }
        return eligible && NetworkAddressPolicy.permitted(address, endpoint, snapshot)
    }
}
