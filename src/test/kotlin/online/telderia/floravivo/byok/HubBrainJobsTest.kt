/*
 * Checks that HubBrain reports NotPaired before pairing and again after the pairing store is
 * cleared. It runs against a local HTTPS server from hub_server.py that accepts one pairing code.
 * setUp installs the fake keystore, reads the server's start-up lines and loads the certificate
 * file named on the second. It then builds an OkHttpClient that trusts only that certificate, and
 * builds PairingStore and HubClient on top of it. tearDown stops the server process.
 */
package online.telderia.floravivo.byok

import online.telderia.floravivo.face.FakeAndroidKeyStore
import java.io.File
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import online.telderia.floravivo.HubClient
import online.telderia.floravivo.PairingStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The hub brain unpaired, or its pairing cleared, against the hub stand-in. */
@RunWith(RobolectricTestRunner::class)
class HubBrainJobsTest {
    private lateinit var server: StandIn
    private lateinit var hub: HubClient
    private lateinit var store: PairingStore
    private lateinit var http: OkHttpClient

    @Before fun setUp() {
        FakeAndroidKeyStore.install()
        // Three start-up lines are read: the port line, the certificate path line, and one more
        // this test does not use.
        server = StandIn("hub_server.py", 3, "--code", "482915")
        // The test trusts the stand-in's own certificate; the app's https rule is untouched.
        val cert = File(server.lines[1].removePrefix("certificate ")).inputStream()
            .use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
            // load(null) creates an empty keystore, so the server's certificate is its only
            // trusted entry.
            init(KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null); setCertificateEntry("hub", cert) })
        }
        val tls = SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
        http = OkHttpClient.Builder()
            .sslSocketFactory(tls.socketFactory, trust.trustManagers[0] as X509TrustManager).build()
        store = PairingStore(RuntimeEnvironment.getApplication())
        hub = HubClient(store, http)
    }

    @After fun tearDown() = server.close()

    @Test fun unpairedOrRevokedHubIsNotPaired() {
        assertEquals(HubClient.ChatResult.NotPaired, HubBrain(hub).chat("hello"))
        // Pairing sends the code to the server at this address and returns true when the server
        // accepts it.
        assertTrue(hub.pair("482915", "https://127.0.0.1:${server.port}"))
        // The code is single-use: pairing again with it fails and keeps the first pairing.
        assertFalse(hub.pair("482915", null))
        // Clearing reports success and leaves HubClient with no pairing, so chat goes back to
        // NotPaired.
        assertTrue(store.clear())
        assertEquals(HubClient.ChatResult.NotPaired, HubBrain(hub).chat("hello"))
    }
}
