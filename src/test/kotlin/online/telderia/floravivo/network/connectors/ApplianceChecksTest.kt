package online.telderia.floravivo.network.connectors

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.SocketFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.coroutines.runBlocking
import online.telderia.floravivo.network.NetworkEndpoint
import online.telderia.floravivo.network.NetworkEndpointProbe
import online.telderia.floravivo.network.NetworkProbeState
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Router/NAS checks against stubs/appliance_server.py on 127.0.0.1. The connector policy admits only
 * private LAN literals, so the reads run below it, through the same HTTPS exchange, with the
 * stand-in's CA enrolled for a private endpoint (enrolment sends no traffic).
 */
@RunWith(RobolectricTestRunner::class)
class ApplianceChecksTest {
    companion object {
        private lateinit var server: Process
        private var port = 0
        private lateinit var pem: ByteArray

        @BeforeClass @JvmStatic fun start() {
            server = ProcessBuilder("python3", "stubs/appliance_server.py", "--port", "0").start()
            val lines = server.inputStream.bufferedReader()
            // The first output line must be "listening on <port>" and the second "certificate
            // <path>". readLine blocks until each arrives, and any other form makes toInt or the
            // file read throw, failing every test in the class.
            port = lines.readLine().removePrefix("listening on ").toInt()
            pem = File(lines.readLine().removePrefix("certificate ")).readBytes()
        }

        @AfterClass @JvmStatic fun stop() {
            server.destroy()
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A private LAN literal on port 443; the CA enrolments made here are keyed to it.
     */
    private val endpoint = NetworkEndpoint.parse("192.168.1.10", 443)!!
    private val store = EndpointCaStore(app)

    /**
     * Runs the two-step import: a call with no fingerprint returns the sha256, and a second call
     * passing it stores the CA. The enrolment is then turned into TLS material for the same
     * endpoint, and each !! fails the test if a step returns nothing.
     */
    private fun enrol(): EndpointScopedTls {
        val sha = store.importCa(endpoint, pem, null).sha256!!
        assertEquals(EndpointCaState.AVAILABLE, store.importCa(endpoint, pem, sha).state)
        return EndpointCaTrust.material(endpoint, store.read(endpoint).enrollment!!)!!
    }

    private fun loopback(tls: EndpointScopedTls?) = ConnectorReadTransport {
        connectorExchange(it, it.toHttpUrl("127.0.0.1", port), SocketFactory.getDefault(), tls)
    }

    @Test fun caImportedAfterItsSha256IsConfirmedThenInspectedAndRemoved() {
        val preview = store.importCa(endpoint, pem, null)
        assertEquals(EndpointCaState.CONFIRMATION_REQUIRED, preview.state)
        // A fingerprint of the right length (64 hex characters) that does not match is refused,
        // and the read below shows nothing was stored.
        assertEquals(EndpointCaState.FINGERPRINT_MISMATCH, store.importCa(endpoint, pem, "ab".repeat(32)).state)
        assertEquals(EndpointCaState.NONE, store.read(endpoint).state)
        // Upper-case, colon-separated pairs (AB:CD:…) are accepted as the same fingerprint as the
        // plain lower-case form.
        val spoken = preview.sha256!!.uppercase().chunked(2).joinToString(":")
        assertEquals(EndpointCaState.AVAILABLE, store.importCa(endpoint, pem, spoken).state)
        assertEquals(preview.sha256, store.read(endpoint).enrollment?.sha256)
        // The enrolment holds for this endpoint only.
        assertEquals(EndpointCaState.NONE, store.read(NetworkEndpoint.parse("192.168.1.10", 8443)!!).state)
        assertEquals(EndpointCaState.NONE, store.remove(endpoint))
        assertEquals(EndpointCaState.NONE, store.read(endpoint).state)
    }

    @Test fun openWrtReadOnlyCheck() = runBlocking {
        // The session is parsed from a 32-character hex string; inspect returns the board model,
        // release and interfaces read over the enrolled TLS.
        val read = OpenWrtReadOnly(loopback(enrol())).inspect(OpenWrtSession.parse("0123456789abcdef0123456789abcdef".toCharArray()))
        assertEquals(ConnectorState.AVAILABLE, read.state)
        assertEquals("Stand-in Router X1", read.board?.model?.localDisplay)
        assertEquals("23.05.3", read.board?.release?.localDisplay)
        assertEquals(listOf("lan" to true, "wan" to false), read.interfaces.map { it.name.localDisplay to it.up })
        // Without a session the router refuses, which reads as a sign-in need, not a fault.
        assertEquals(ConnectorState.AUTHENTICATION_REQUIRED, OpenWrtReadOnly(loopback(enrol())).inspect().state)
    }

    @Test fun synologyReadOnlyCheck() = runBlocking {
        val read = SynologyReadOnly(loopback(enrol())).discover()
        assertEquals(ConnectorState.AVAILABLE, read.state)
        // The first capability must be SYNO.API.Auth with the numbers 1 and 7, out of three in
        // all.
        assertEquals(SynologyApiCapability("SYNO.API.Auth", 1, 7), read.capabilities.first())
        assertEquals(3, read.capabilities.size)
        // Without the enrolled CA the self-signed appliance is not trusted, and that is not bypassed.
        assertEquals(ConnectorState.CERTIFICATE_PROBLEM, SynologyReadOnly(loopback(null)).discover().state)
    }

    @Test fun trueNasGetsSetupGuidanceOnly() {
        val plan = ConnectorSetupPlans.forProduct(ConnectorProduct.TRUENAS)
        assertEquals(ConnectorAdapterAvailability.GUIDED_SETUP_ONLY, plan.adapterAvailability)
        // The plan holds one step per SetupStepId in declaration order, and the fourth step's text
        // ends by saying there is no wire adapter.
        assertEquals(SetupStepId.entries, plan.steps.map { it.id })
        assertTrue(plan.steps[3].instruction.endsWith("This version of Flora has no TrueNAS wire adapter."))
    }

    @Test fun transportRefusesAnEndpointOutsideTheCurrentLan() = runBlocking {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        // Nothing may leave even if the policy let it through.
        shadowOf(network).setSocketFactory(object : SocketFactory() {
            // Every overload below funnels into this one, so any connection attempt on the network
            // surfaces as an IOException instead of traffic.
            override fun createSocket(): Socket = throw IOException("no traffic in tests")
            override fun createSocket(host: String?, port: Int): Socket = createSocket()
            override fun createSocket(host: String?, port: Int, local: InetAddress?, localPort: Int): Socket = createSocket()
            override fun createSocket(host: InetAddress?, port: Int): Socket = createSocket()
            override fun createSocket(host: InetAddress?, port: Int, local: InetAddress?, localPort: Int): Socket = createSocket()
        })
        val cellular = ShadowNetworkCapabilities.newInstance()
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        // The active network now reports only a cellular transport, which the transport answers
        // with OUTSIDE_SELECTED_LAN.
        shadowOf(connectivity).setNetworkCapabilities(network, cellular)
        val response = LocalConnectorTransport(app, endpoint, network, store)
            .execute(ConnectorReadRequest(ConnectorReadOperation.SYNOLOGY_API_INFO))
        assertEquals(ConnectorState.OUTSIDE_SELECTED_LAN, response.state)
    }

    @Test fun endpointCheckWithTlsOnLoopback() = runBlocking {
        val network = ShadowNetwork.newInstance(7)
        val service = NetworkEndpoint.parse("localhost", port)!!
        val loopback = InetAddress.getLoopbackAddress()
        // The stand-in's self-signed certificate is not in the system trust.
        val untrusted = NetworkEndpointProbe.connect(network, service, loopback, 0)
        assertEquals(NetworkProbeState.TLS_FAILED, untrusted.state)
        // The JVM-wide default context is saved and restored in the finally block, so the
        // temporary trust cannot leak into later tests.
        val system = SSLContext.getDefault()
        val keys = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null)
            // An in-memory keystore that trusts only the server's certificate backs the temporary
            // default context.
            setCertificateEntry("standin", CertificateFactory.getInstance("X.509").generateCertificate(pem.inputStream()))
        }
        SSLContext.setDefault(SSLContext.getInstance("TLS").apply {
            init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers, null)
        })
        val trusted = try {
            NetworkEndpointProbe.connect(network, service, loopback, 0)
        } finally {
            SSLContext.setDefault(system)
        }
        assertEquals(NetworkProbeState.REACHABLE, trusted.state)
        assertEquals(true, trusted.tlsVerified)
        assertEquals("127.0.0.1", trusted.address)
    }
}
