/*
 * Builds the SSDP root-device search request and turns a reply datagram into an SsdpResponder,
 * returning null for anything malformed, oversized or unexpected. acceptsSource separately decides
 * whether a sender address may be used at all, and the search loop calls it before parse.
 */
package online.telderia.floravivo.network

import java.net.Inet4Address
import java.util.Locale
import kotlin.text.Charsets

internal object SsdpProtocol {
    const val MAX_DATAGRAM = 4096
    const val MAX_EVENTS = 64
    const val MAX_RESPONDERS = 24

    val query: ByteArray
        get() = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: upnp:rootdevice\r\n\r\n"
            .toByteArray(Charsets.US_ASCII)

    fun parse(bytes: ByteArray, length: Int, address: String, now: Long): SsdpResponder? {
        if (length !in 1..MAX_DATAGRAM || length > bytes.size) return null
        val text = bytes.copyOfRange(0, length).toString(Charsets.US_ASCII)
        if (!text.endsWith("\r\n\r\n")) return null
        val head = text.dropLast(4).split("\r\n")
        // The status line plus 2 to 32 header lines are allowed; fewer could not hold both ST and
        // USN.
        if (head.size !in 3..<2 + 32) return null
        if (head.any { line -> line.any { char -> char !in ' '..'~' } }) return null
        if (!head.first().matches(Regex("HTTP/1\\.[01] 200 [ -~]{1,64}"))) return null
        val fields = mutableMapOf<String, String>()
        head.drop(1).forEach { line ->
            val split = line.indexOf(':')
            // A missing colon gives -1, and a header name must be 1 to 64 characters long, so
            // either case rejects the datagram.
            if (split !in 1..64) return null
            val name = line.take(split).lowercase(Locale.ROOT)
            if (name.any { char -> char !in 'a'..'z' && char !in '0'..'9' && char != '-' }) return null
            // A header repeated under any letter case rejects the whole reply instead of picking
            // one value.
            if (fields.putIfAbsent(name, line.substring(split + 1).trim(' ')) != null) return null
            if ((fields[name]?.length ?: 0) > 1024) return null
        }
        // A missing USN yields null, which falls outside 1..256 and rejects the reply.
        if (fields["st"] != "upnp:rootdevice" || fields["usn"]?.length !in 1..<257) return null
        return SsdpResponder(
            address = address,
            usn = networkLabel(fields["usn"] ?: return null, 160),
            server = networkLabel(fields["server"].orEmpty().takeIf { it.length <= 256 } ?: return null, 120),
            observedAtMillis = now,
        )
    }

    fun acceptsSource(address: String, snapshot: NetworkSnapshot): Boolean {
        // The address must be an IPv4 literal that also parses as an endpoint on port 1900 and
        // passes both policy checks.
        val source = NetworkAddressPolicy.literal(address) as? Inet4Address ?: return false
        val endpoint = NetworkEndpoint.parse(address, 1900) ?: return false
        return NetworkAddressPolicy.localTransportPermitted(snapshot) &&
            NetworkAddressPolicy.permitted(source, endpoint, snapshot)
    }
}
