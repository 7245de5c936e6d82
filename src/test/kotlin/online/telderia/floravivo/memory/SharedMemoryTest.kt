/*
 * Connects SharedMemory to a local HTTPS server started from a Python script and checks that
 * shared notes are recalled only while connected and enabled. HubGate.pairedProbe is set to always
 * true and restored in finally, where the server process is also destroyed. The server prints its
 * port on its first output line. trustingStandIn builds an OkHttp client that trusts only the
 * certificate in the PEM file and does not follow redirects. connect hands the approval URL to a
 * callback that plays the browser on its own thread, and any failure there cancels the connect
 * attempt.
 */
package online.telderia.floravivo.memory

import java.io.File
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.Base64
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import online.telderia.floravivo.HubGate
import online.telderia.floravivo.face.FakeAndroidKeyStore
import online.telderia.floravivo.sharedBlock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SharedMemoryTest {
    @Test fun sharedNotesRecalledReadOnlyOnceConnected() = runBlocking {
        FakeAndroidKeyStore.install()
        val probe = HubGate.pairedProbe
        HubGate.pairedProbe = { true }
        // With port 0 the server takes any free port and reports it on its first stdout line as
        // "listening on <port>".
        val server = ProcessBuilder("python3", "stubs/shared_memory.py", "--port", "0").start()
        try {
            val port = server.inputStream.bufferedReader().readLine().removePrefix("listening on ").toInt()
            val http = trustingStandIn()
            val shared = SharedMemory(RuntimeEnvironment.getApplication(), http)
            assertTrue(shared.setIssuer("https://localhost:$port/"))
            // The second callback argument is ignored. Browsing runs on a separate thread, and on
            // failure the error is printed and cancelConnect is called.
            shared.connect { url, _ -> thread { runCatching { browse(http, url) }.onFailure { println("browser: $it"); shared.cancelConnect() } } }
            assertTrue(shared.connected() && shared.enabled)
            val asked = "what's in my notes about Ana's birthday"
            // The question is classed as a recall question, so sharedBlock returns the matching
            // note. With enabled set to false the same question returns an empty string.
            assertTrue(SharedMemory.isRecallQuestion(asked))
            assertEquals("2024-05-02: Ana's birthday dinner at Lupa; she loved the tiramisu.", sharedBlock(shared, asked))
            shared.enabled = false
            assertEquals("", sharedBlock(shared, asked))
        } finally {
            server.destroy()
            HubGate.pairedProbe = probe
        }
    }

    /** The user's browser: approves at the server, which sends it back to Flora's loopback callback. */
    private fun browse(http: OkHttpClient, url: String) {
        // Redirects are off, so the first response's Location header, Flora's loopback callback,
        // is read rather than followed. The second request delivers it and must succeed, with the
        // status code as the failure message.
        val back = http.newCall(Request.Builder().url(url).build()).execute().use { it.header("Location")!! }
        http.newCall(Request.Builder().url(back).build()).execute().use { check(it.isSuccessful) { it.code } }
    }

    private fun trustingStandIn(): OkHttpClient {
        val pem = File("stubs/shared_memory_tls.pem").readText()
        // The base64 body between the PEM markers is MIME-decoded, which skips its line breaks,
        // giving the DER certificate.
        val der = Base64.getMimeDecoder().decode(pem.substringAfter("-----BEGIN CERTIFICATE-----").substringBefore("-----END"))
        // An empty in-memory keystore holding just that certificate, so the trust manager built
        // from it accepts only the server's chain.
        val keys = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            setCertificateEntry("stand-in", CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream()))
        }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }
            .trustManagers.single() as X509TrustManager
        val tls = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }
        // followRedirects(false) is what lets browse read the Location header itself.
        return OkHttpClient.Builder().sslSocketFactory(tls.socketFactory, trust).followRedirects(false).build()
    }
}
