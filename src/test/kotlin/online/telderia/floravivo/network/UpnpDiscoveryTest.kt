package online.telderia.floravivo.network

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Test

class UpnpDiscoveryTest {
    private val snapshot = NetworkSnapshot(
        observedAtMillis = 0,
        elapsedRealtimeMillis = 0,
        state = NetworkReadState.AVAILABLE,
        transports = setOf(NetworkTransport.WIFI),
        interfaceName = "wlan0",
        addresses = listOf(NetworkAddress("192.168.1.5", 24)),
        linkDetailsState = NetworkReadState.AVAILABLE,
    )

    /**
     * A responder on a loopback socket answers the search. Its datagrams really travel over
     * 127.0.0.1; the SsdpIo names their sender as the router on the observed prefix, since the
     * policy never takes loopback as a local device.
     */
    @Test fun upnpDevicesAnsweringOnTheLink() {
        val loopback = InetAddress.getLoopbackAddress()
        val responder = DatagramSocket(0, loopback)
        val client = DatagramSocket(0, loopback)
        val reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=120\r\nST: upnp:rootdevice\r\n" +
            "USN: uuid:router-1::upnp:rootdevice\r\nSERVER: OpenWrt/23.05 UPnP/1.1 MiniUPnPd/2.3\r\n\r\n"
        // The thread blocks in receive until the query arrives, then answers to the socket address
        // that query came from, which is the client's port.
        val answering = thread {
            val query = DatagramPacket(ByteArray(4096), 4096)
            responder.receive(query)
            // The same reply twice, then a third with two ST headers and no SERVER; the summary
            // still counts one responder, so neither the duplicate nor the third adds an entry.
            listOf(reply, reply, "HTTP/1.1 200 OK\r\nST: upnp:rootdevice\r\nST: other\r\nUSN: x\r\n\r\n").forEach {
                responder.send(DatagramPacket(it.toByteArray(), it.length, query.socketAddress))
            }
        }
        val sources = mapOf(responder.localPort to "192.168.1.1")
        val result = runSsdpSearch(
            io = object : SsdpIo {
                override fun sendQuery() {
                    val query = SsdpProtocol.query
                    client.send(DatagramPacket(query, query.size, loopback, responder.localPort))
                }

                override fun receive(timeoutMillis: Int): SsdpPacket? {
                    client.soTimeout = timeoutMillis
                    val packet = DatagramPacket(ByteArray(4097), 4097)
                    return try {
                        client.receive(packet)
                        // getValue throws for a port not in sources, so only datagrams from the
                        // responder socket are expected here.
                        SsdpPacket(packet.data, packet.length, sources.getValue(packet.port))
                    } catch (_: java.net.SocketTimeoutException) {
                        null
                    }
                }

                override fun close() = client.close()
            },
            snapshot = snapshot,
            cancellation = SsdpCancellation(),
            elapsed = { System.nanoTime() / 1_000_000 },
            wall = { 1_000L },
            linkUnchanged = { true },
        )
        // Joined before asserting so that every reply has been sent before both sockets are
        // closed.
        answering.join()
        responder.close()
        client.close()
        assertEquals(SsdpState.COMPLETE, result.state)
        assertEquals(
            "Observed 1 unverified UPnP responder(s):\n192.168.1.1 — OpenWrt/23.05 UPnP/1.1 MiniUPnPd/2.3 (unverified)",
            result.summary().lineSequence().take(2).joinToString("\n"),
        )
    }

    @Test fun repliesFromOutsideTheObservedLinkAreDropped() {
        assertEquals(true, SsdpProtocol.acceptsSource("192.168.1.77", snapshot))
        // Another subnet, the subnet's broadcast address, loopback and a VPN are refused.
        assertEquals(false, SsdpProtocol.acceptsSource("192.168.2.77", snapshot))
        assertEquals(false, SsdpProtocol.acceptsSource("192.168.1.255", snapshot))
        assertEquals(false, SsdpProtocol.acceptsSource("127.0.0.1", snapshot))
        val vpn = snapshot.copy(transports = setOf(NetworkTransport.WIFI, NetworkTransport.VPN))
        // Same source and prefix as the first, accepted, case; only the added VPN transport turns
        // it into a refusal.
        assertEquals(false, SsdpProtocol.acceptsSource("192.168.1.77", vpn))
    }
}
