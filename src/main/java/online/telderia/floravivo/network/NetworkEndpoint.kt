/*
 * Validates a host and port and builds an endpoint only when every check passes, so each instance
 * comes from parse through the private constructor. Any rejection returns null instead of
 * throwing. An IP literal is kept as written without its brackets, while a name is converted by
 * IDN to lowercase ASCII and then checked label by label.
 */
package online.telderia.floravivo.network

import java.net.IDN
import java.net.Inet6Address
import java.net.InetAddress
import java.util.Locale

/** A validated service endpoint. Accepts host names and IP literals only. */
data class NetworkEndpoint private constructor(
    val host: String,
    val port: Int,
    val tls: Boolean,
    val scope: EndpointScope,
) {
    companion object {
        fun parse(
            host: String,
            port: Int,
            tls: Boolean = true,
            scope: EndpointScope = EndpointScope.LOCAL_LINK,
        ): NetworkEndpoint? {
            // A host with leading or trailing spaces fails the trim check, for example "
            // nas.local".
            if (port !in 1..65535 || host.isEmpty() || host.length > 253 || host != host.trim()) return null
            if (host.any(Char::isISOControl) || host.any(Char::isWhitespace)) return null
            // Brackets are removed only as a pair, so "[fe80::1]" becomes "fe80::1" but "[fe80::1"
            // is left unchanged.
            val literal = host.removeSurrounding("[", "]")
            if (literal.any { it in "/\\?#@" }) return null
            // Checked after stripping because "[]" is non-empty but becomes empty here.
            if (literal.isEmpty()) return null
            val ipLiteral: InetAddress? = NetworkAddressPolicy.literal(literal)
            val canonical = if (ipLiteral != null) {
                // Rejects wildcard, loopback and multicast addresses, and IPv6 link-local
                // addresses that have neither a scope id nor a scoped interface.
                if (
                    ipLiteral.isAnyLocalAddress ||
                        ipLiteral.isLoopbackAddress ||
                        ipLiteral.isMulticastAddress ||
                        ipLiteral is Inet6Address &&
                        ipLiteral.isLinkLocalAddress &&
                        ipLiteral.scopeId == 0 &&
                        ipLiteral.scopedInterface == null
                ) return null
                literal
            } else {
                // Unparsed IPv6-looking or purely numeric hosts are rejected rather than resolved as names.
                if (':' in literal || literal.all { it.isDigit() || it == '.' }) return null
                // A conversion failure becomes null and rejects the host. The result must be at
                // most 253 characters with no trailing dot. Each label must be 1 to 63 lowercase
                // letters, digits or inner hyphens, so "Printer.Local" becomes "printer.local".
                runCatching { IDN.toASCII(literal, IDN.USE_STD3_ASCII_RULES).lowercase(Locale.ROOT) }
                    .getOrNull()
                    ?.takeIf { name ->
                        name.length <= 253 &&
                            !name.endsWith(".") &&
                            name.split('.').all { label ->
                                label.isNotEmpty() &&
                                    label.length <= 63 &&
                                    label.matches(Regex("[a-z0-9](?:[a-z0-9-]*[a-z0-9])?"))
                            }
                    } ?: return null
            }
            return NetworkEndpoint(canonical, port, tls, scope)
        }
    }
}
