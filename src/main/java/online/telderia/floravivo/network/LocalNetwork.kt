package online.telderia.floravivo.network

import android.content.Context
import android.net.ConnectivityManager
import android.os.SystemClock
import android.util.Xml
import java.io.StringReader
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.SocketTimeoutException
import java.net.URLDecoder
import java.util.UUID
import org.xmlpull.v1.XmlPullParser

/**
 * Bounded ONVIF (WS-Discovery) camera probe on the active Wi-Fi link. Replies are unverified
 * advertisements; nothing is signed in to or changed.
 */
object LocalNetwork {
    data class Camera(val label: String, val address: String)

    /**
     * Null when the active network is not a non-VPN Wi-Fi link, so nothing was sent. onSocket gets
     * the open socket, so its owner can close it to stop early, and null once it is closed.
     */
    fun cameras(context: Context, onSocket: (DatagramSocket?) -> Unit): List<Camera>? {
        val network = context.getSystemService(ConnectivityManager::class.java)?.activeNetwork ?: return null
        val snapshot = AndroidNetworkSnapshot.read(context, network)
        if (NetworkTransport.WIFI !in snapshot.transports || !NetworkAddressPolicy.localTransportPermitted(snapshot)) return null
        // The message id is the nonce every reply must relate to.
        val nonce = "urn:uuid:${UUID.randomUUID()}"
        val probe = ("<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" " +
            "xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" " +
            "xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\" " +
            "xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\"><s:Header>" +
            "<a:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</a:Action>" +
            "<a:MessageID>$nonce</a:MessageID><a:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</a:To>" +
            "</s:Header><s:Body><d:Probe><d:Types>dn:NetworkVideoTransmitter</d:Types></d:Probe></s:Body></s:Envelope>")
            .toByteArray(Charsets.UTF_8)
        val found = LinkedHashMap<String, Camera>()
        val socket = MulticastSocket(null)
        onSocket(socket)
        try {
            socket.bind(InetSocketAddress(0))
            network.bindSocket(socket)
            // TTL 1 keeps the probe on the local link. WS-Discovery group 239.255.255.250:3702.
            socket.timeToLive = 1
            val group = InetAddress.getByAddress(byteArrayOf(239.toByte(), 255.toByte(), 255.toByte(), 250.toByte()))
            socket.send(DatagramPacket(probe, probe.size, group, 3702))
            val deadline = SystemClock.elapsedRealtime() + 3_000
            val buffer = ByteArray(65_507)
            while (found.size < 16) {
                val left = deadline - SystemClock.elapsedRealtime()
                if (left <= 0) break
                socket.soTimeout = left.toInt()
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (_: SocketTimeoutException) {
                    break
                }
                // Only replies from this link's observed prefixes are read.
                val source = packet.address.hostAddress ?: continue
                val endpoint = NetworkEndpoint.parse(source, 3702) ?: continue
                if (!NetworkAddressPolicy.permitted(packet.address, endpoint, snapshot)) continue
                parseReply(String(packet.data, 0, packet.length, Charsets.UTF_8), nonce, source)
                    ?.let { found.putIfAbsent(source, it) }
            }
        } catch (_: Exception) {
            // A closed socket (stopped by its owner) or a failed send keeps what was seen.
        } finally {
            socket.close()
            onSocket(null)
        }
        return found.values.toList()
    }

    /**
     * Reads one ProbeMatches reply. Null unless it relates to nonce and holds a match; a document
     * type declaration is refused before parsing, so no entity is ever expanded.
     */
    fun parseReply(xml: String, nonce: String, address: String): Camera? = runCatching {
        if (xml.contains("<!DOCTYPE", ignoreCase = true)) return null
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        parser.setInput(StringReader(xml))
        var relatesTo: String? = null
        var scopes = ""
        var matched = false
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "RelatesTo" -> relatesTo = parser.nextText().trim()
                "ProbeMatch" -> matched = true
                "Scopes" -> scopes = parser.nextText()
            }
        }
        if (!matched || relatesTo != nonce) return null
        val name = scopes.split(Regex("\\s+")).firstNotNullOfOrNull { scope ->
            scope.substringAfter("onvif://www.onvif.org/name/", "").takeIf { it.isNotEmpty() }
        }
        Camera(networkLabel(name?.let { URLDecoder.decode(it, "UTF-8") } ?: "ONVIF camera"), address)
    }.getOrNull()
}
