/*
 * Checks the network questions typed into MainActivity against Robolectric's connectivity and NSD
 * shadows. homeWifi rewrites the shadow's active network as a Wi-Fi link with internet and
 * unmetered capabilities, an address, a default route, and optionally validation, a DNS server and
 * a signal reading. Each flag maps to a sentence in the reply. The device test runs a thread that
 * waits for Flora's NSD discovery listeners and then delivers one matching service, one service of
 * a type not asked for, and the address resolution for the match.
 */
package online.telderia.floravivo.network

import android.Manifest
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.RouteInfo
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiInfo
import java.net.InetAddress
import kotlin.concurrent.thread
import online.telderia.floravivo.FloraDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The network requests typed into MainActivity's message box, answered from Robolectric's network shadows. */
@RunWith(RobolectricTestRunner::class)
class MainActivityNetworkTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun homeWifi(validated: Boolean, dns: Boolean, rssi: Int? = null): Network {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // The existing active network is given new capabilities and link properties rather than
        // replaced, so Flora's lookup of the active network sees these values.
        val network = connectivity.activeNetwork!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        // With validation the reply says Android confirms internet access; without it, that
        // Android has not confirmed it.
        if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Only when a signal is given does the network carry a WifiInfo with that RSSI as
        // transport info.
        rssi?.let { shadowOf(capabilities).setTransportInfo(WifiInfo.Builder().setRssi(it).build()) }
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        val gateway = InetAddress.getByName("192.168.1.1")
        shadowOf(connectivity).setLinkProperties(network, LinkProperties().apply {
            interfaceName = "wlan0"
            addLinkAddress(LinkAddress(InetAddress.getByName("192.168.1.5"), 24))
            // The default route is always added, which is why the slow-Wi-Fi test can assert that
            // "No default route" is absent.
            addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), gateway, "wlan0"))
            // Without this the link has no DNS server, and the reply says so.
            if (dns) addDnsServer(gateway)
        })
        return network
    }

    @Test fun howIsMyConnection() {
        homeWifi(validated = true, dns = true)
        val flora = FloraDriver.launch()
        flora.send("how is my connection")
        assertEquals(
            "I'm connected through wifi. Android confirms internet access. Local addresses: 192.168.1.5/24. " +
                "This connection is unmetered. These are connection observations, not a complete home-network inventory.",
            flora.ui.value.floraLine,
        )
    }

    @Test fun whyIsMyWifiSlow() {
        // Wi-Fi state permission is granted before the reply is expected to report the signal
        // reading.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE)
        // Unvalidated, with no DNS server and a -78 RSSI, which appear in the reply as the
        // unconfirmed access, the DNS note and "-78 dBm".
        homeWifi(validated = false, dns = false, rssi = -78)
        val flora = FloraDriver.launch()
        flora.send("why is my Wi-Fi slow")
        val line = flora.ui.value.floraLine
        assertTrue(line, line.startsWith("I'm connected through wifi. Android has not confirmed internet access."))
        assertTrue(line, "No DNS server appeared in this link snapshot" in line)
        assertTrue(line, "No default route" !in line)
        assertTrue(line, "This does not identify an ISP fault" in line)
        assertTrue(line, line.endsWith("Wi-Fi signal is -78 dBm. I have not changed the router or network settings."))
    }

    @Test fun isMyHomeNetworkSafe() {
        homeWifi(validated = true, dns = true)
        val flora = FloraDriver.launch()
        flora.send("is my home network safe")
        val line = flora.ui.value.floraLine
        assertTrue(line, line.startsWith("I'm connected through wifi."))
        assertTrue(line, "This is a guided review, not a completed security assessment." in line)
        assertTrue(line, line.endsWith("I have not verified these settings or changed them."))
    }

    /** While the typed turn listens, a thread plays the home network: it advertises a NAS (and a printer of a type not asked for). */
    @Test fun whatDevicesAreOnMyNetwork() {
        val network = homeWifi(validated = true, dns = true)
        val flora = FloraDriver.launch()
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        val advertiser = thread {
            val waitUntil = System.currentTimeMillis() + 10_000
            // Waiting for the _smb._tcp. listener also covers _http._tcp., which is read with !!
            // straight after. The test therefore relies on the http listener being registered no
            // later than the smb one.
            while (nsd.getDiscoveryListeners("_smb._tcp.").isNullOrEmpty()) {
                // Past the ten-second deadline check throws on this thread only, and the failure
                // then shows up in the assertions below.
                check(System.currentTimeMillis() < waitUntil)
                Thread.sleep(10)
            }
            val found = NsdServiceInfo().apply { serviceName = "Home NAS"; serviceType = "_http._tcp."; setNetwork(network) }
            nsd.getDiscoveryListeners("_http._tcp.")!!.single().onServiceFound(found)
            nsd.getDiscoveryListeners("_smb._tcp.")!!.single()
                .onServiceFound(NsdServiceInfo().apply { serviceName = "Printer"; serviceType = "_ipp._tcp."; setNetwork(network) })
            // Resolves the found service with a port and one IPv4 and one IPv6 address, both
            // listed in the reply in that order.
            nsd.getServiceInfoCallbacks(found)!!.single().onServiceUpdated(NsdServiceInfo().apply {
                serviceName = "Home NAS"
                serviceType = "_http._tcp."
                port = 5000
                hostAddresses = listOf(InetAddress.getByName("192.168.1.20"), InetAddress.getByName("fd00::20"))
                setNetwork(network)
            })
        }
        flora.send("what devices are on my network")
        // Waits at most one second for the thread after the reply is in, so a thread stuck in the
        // loop does not hold the test.
        advertiser.join(1_000)
        val line = flora.ui.value.floraLine
        // The IPv6 address is matched only up to "fd00:", so its exact text form is not pinned.
        assertTrue(line, line.startsWith("I observed 1 advertised services: Home NAS (_http._tcp.) at 192.168.1.20, fd00:"))
        assertTrue(line, line.endsWith("Names are unverified advertisements."))
    }
}
