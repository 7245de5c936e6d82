package online.telderia.floravivo.network

import online.telderia.floravivo.FloraViewModel
import online.telderia.floravivo.face.FakeAndroidKeyStore
import online.telderia.floravivo.networkRequestLine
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
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock

/** The spoken network requests, answered from the snapshot Robolectric's network shadows give. */
@RunWith(RobolectricTestRunner::class)
class NetworkRequestsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun homeWifi(validated: Boolean, dns: Boolean, rssi: Int? = null): Network {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        rssi?.let { shadowOf(capabilities).setTransportInfo(WifiInfo.Builder().setRssi(it).build()) }
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        val gateway = InetAddress.getByName("192.168.1.1")
        shadowOf(connectivity).setLinkProperties(network, LinkProperties().apply {
            interfaceName = "wlan0"
            addLinkAddress(LinkAddress(InetAddress.getByName("192.168.1.5"), 24))
            addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), gateway, "wlan0"))
            if (dns) addDnsServer(gateway)
        })
        return network
    }

    // As the view model answers a spoken or typed network request.
    private val vm by lazy { FakeAndroidKeyStore.install(); FloraViewModel(app) }

    private fun ask(text: String): String = runBlocking { vm.networkRequestLine(NetworkIntent.parse(text)!!, app, 0L) }

    @Test fun howIsMyConnection() {
        homeWifi(validated = true, dns = true)
        assertEquals(
            "I'm connected through wifi. Android confirms internet access. Local addresses: 192.168.1.5/24. " +
                "This connection is unmetered. These are connection observations, not a complete home-network inventory.",
            ask("Hey Flora, check your connection?"),
        )
    }

    @Test fun whyIsMyWifiSlow() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE)
        homeWifi(validated = false, dns = false, rssi = -78)
        val line = ask("Why is my Wi-Fi slow?")
        assertTrue(line, line.startsWith("I'm connected through wifi. Android has not confirmed internet access."))
        assertTrue(line, "No DNS server appeared in this link snapshot" in line)
        assertTrue(line, "No default route" !in line)
        assertTrue(line, "This does not identify an ISP fault" in line)
        assertTrue(line, line.endsWith("Wi-Fi signal is -78 dBm. I have not changed the router or network settings."))
    }

    @Test fun isMyHomeNetworkSafe() {
        homeWifi(validated = true, dns = true)
        val line = ask("check my home network security")
        assertTrue(line, line.startsWith("I'm connected through wifi."))
        assertTrue(line, "This is a guided review, not a completed security assessment." in line)
        assertTrue(line, line.endsWith("I have not verified these settings or changed them."))
    }

    @Test fun whatDevicesAreOnMyNetwork() {
        val network = homeWifi(validated = true, dns = true)
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        val reply = CompletableFuture.supplyAsync { ask("what devices are on my network") }
        val waitUntil = System.currentTimeMillis() + 10_000
        while (nsd.getDiscoveryListeners("_http._tcp.").isNullOrEmpty()) {
            check(System.currentTimeMillis() < waitUntil)
            Thread.sleep(10)
        }
        val found = NsdServiceInfo().apply { serviceName = "Home NAS"; serviceType = "_http._tcp."; setNetwork(network) }
        nsd.getDiscoveryListeners("_http._tcp.")!!.single().onServiceFound(found)
        // A service outside the requested types is not listed.
        nsd.getDiscoveryListeners("_smb._tcp.")!!.single()
            .onServiceFound(NsdServiceInfo().apply { serviceName = "Printer"; serviceType = "_ipp._tcp."; setNetwork(network) })
        nsd.getServiceInfoCallbacks(found)!!.single().onServiceUpdated(NsdServiceInfo().apply {
            serviceName = "Home NAS"
            serviceType = "_http._tcp."
            port = 5000
            hostAddresses = listOf(InetAddress.getByName("192.168.1.20"), InetAddress.getByName("fd00::20"))
            setNetwork(network)
        })
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        val line = reply.get(20, TimeUnit.SECONDS)
        assertTrue(line, line.startsWith("I observed 1 advertised services: Home NAS (_http._tcp.) at 192.168.1.20, fd00:"))
        assertTrue(line, line.endsWith("Names are unverified advertisements."))
    }

    @Test fun cameraRepliesMustAnswerOurProbeAndCarryNoDoctype() {
        val nonce = "urn:uuid:probe-1"
        fun reply(relatesTo: String, declaration: String = "") = "$declaration<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" " +
            "xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\">" +
            "<s:Header><a:RelatesTo>$relatesTo</a:RelatesTo></s:Header><s:Body><d:ProbeMatches><d:ProbeMatch>" +
            "<d:Scopes>onvif://www.onvif.org/type/video_encoder onvif://www.onvif.org/name/Porch%20Camera</d:Scopes>" +
            "</d:ProbeMatch></d:ProbeMatches></s:Body></s:Envelope>"
        assertEquals(LocalNetwork.Camera("Porch Camera", "192.168.1.30"), LocalNetwork.parseReply(reply(nonce), nonce, "192.168.1.30"))
        assertEquals(null, LocalNetwork.parseReply(reply("urn:uuid:other"), nonce, "192.168.1.30"))
        assertEquals(null, LocalNetwork.parseReply(reply(nonce, "<!DOCTYPE x [<!ENTITY p SYSTEM 'file:///etc/passwd'>]>"), nonce, "192.168.1.30"))
    }
}
