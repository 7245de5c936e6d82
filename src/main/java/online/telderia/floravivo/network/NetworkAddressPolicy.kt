/*
 * Decides whether a resolved address may be contacted for an endpoint, given the current network
 * snapshot. Internet-scope endpoints reject site-local, link-local and IPv6 unique-local
 * addresses. Local-scope endpoints are allowed only over an available, non-VPN Wi-Fi or Ethernet
 * network whose link details were read, and only when the address shares a prefix with one of the
 * device's own addresses. literal parses the numeric address text that permitted needs, and
 * samePrefix compares leading bits.
 */
package online.telderia.floravivo.network

import java.net.Inet6Address
import java.net.InetAddress

internal object NetworkAddressPolicy {
    /**
     * Both conditions must hold: at least one Wi-Fi or Ethernet transport, and no VPN, even if
     * other transports are present.
     */
    fun localTransportPermitted(snapshot: NetworkSnapshot): Boolean = snapshot.state == NetworkReadState.AVAILABLE &&
        !snapshot.vpn &&
        snapshot.transports.any { it == NetworkTransport.WIFI || it == NetworkTransport.ETHERNET }

    /**
     * Text with a colon is treated as IPv6, with an optional single zone after '%';
     * "fe80::1%wlan0" passes, and "fe80::1%a%b" returns null.
     */
    fun literal(value: String): InetAddress? = if (':' in value) {
        val parts = value.split('%')
        val malformed = parts.size > 2 || !parts[0].matches(Regex("[0-9A-Fa-f:.]+")) ||
            parts.size == 2 && !parts[1].matches(Regex("[0-9A-Za-z_.-]+"))
        if (malformed) null else runCatching { InetAddress.getByName(value) }.getOrNull()
    } else {
        val parts = value.split('.')
        if (parts.size != 4 ||
            parts.any { it.isEmpty() || it.length > 3 || !it.all(Char::isDigit) || it.length > 1 && it[0] == '0' }
        ) {
            null
        } else {
            // The return exits literal itself; after the digit check above it cannot fire.
            val bytes = parts.map { it.toIntOrNull() ?: return null }
            if (bytes.all { it in 0..255 }) InetAddress.getByAddress(bytes.map { it.toByte() }.toByteArray()) else null
        }
    }

    fun permitted(
        address: InetAddress,
        endpoint: NetworkEndpoint,
        snapshot: NetworkSnapshot,
    ): Boolean = fun(): Boolean {
        if (address.isAnyLocalAddress || address.isLoopbackAddress || address.isMulticastAddress) {
            return false
        }
        val bytes = address.address
        // Rejects IPv4 addresses whose first octet is 0 or 224 and above, for example 239.1.2.3.
        if (bytes.size == 4 && ((bytes[0].toInt() and 255) == 0 || (bytes[0].toInt() and 255) >= 224)) {
            return false
        }
        if (endpoint.scope == EndpointScope.INTERNET) {
            // Masking the first byte with 254 and comparing with 252 matches both fc and fd.
            val ipv6UniqueLocal = bytes.size == 16 && (bytes[0].toInt() and 254) == 252
            return !address.isSiteLocalAddress && !address.isLinkLocalAddress && !ipv6UniqueLocal
        }
        if (!localTransportPermitted(snapshot) || snapshot.linkDetailsState != NetworkReadState.AVAILABLE) {
            return false
        }
        // With no own addresses known, no local address can be confirmed.
        val localPrefixes = snapshot.addresses.ifEmpty { return false }
        return localPrefixes.any { local ->
            val localAddress = literal(local.address) ?: return@any false
            samePrefix(address.address, localAddress.address, local.prefixLength) &&
                !ipv4SubnetEdge(address.address, local.prefixLength) && when {
                    // A scoped link-local target must carry the same scope id as the local
                    // address, unless the local address has no scope.
                    address is Inet6Address && address.isLinkLocalAddress && address.scopeId != 0 &&
                        localAddress is Inet6Address -> localAddress.scopeId == 0 ||
                        address.scopeId == localAddress.scopeId
                    else -> true
                }
        }
    }()

    // A host value with all host bits clear or set aliases a network/broadcast address, so it is not assignable.
    private fun ipv4SubnetEdge(address: ByteArray, bits: Int): Boolean = address.size == 4 &&
        bits in 1..30 && run {
            // Packs the four bytes big-endian into a Long, so sign bits are dropped.
            val value = address.fold(0L) { total, byte -> total shl 8 or (byte.toLong() and 0xFFL) }
            val hostMask = (1L shl 32 - bits) - 1L
            (value and hostMask).let { host -> host == 0L || host == hostMask }
        }

    /**
     * Different address families or a bit count outside 1 up to the address width return false.
     */
    internal fun samePrefix(a: ByteArray, b: ByteArray, bits: Int): Boolean {
        if (a.size != b.size || bits !in 1..a.size * 8) {
            return false
        }
        val fullBytes = bits / 8
        if ((0 until fullBytes).any { a[it] != b[it] }) {
            return false
        }
        val remainder = bits % 8
        if (remainder == 0) {
            return true
        }
        // Keeps the top remainder bits; for remainder 3, 255 shl 5 masked to 255 gives 224.
        val mask = 255 shl 8 - remainder and 255
        return a[fullBytes].toInt() and mask == b[fullBytes].toInt() and mask
    }
}
