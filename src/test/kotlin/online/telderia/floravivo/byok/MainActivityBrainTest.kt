package online.telderia.floravivo.byok

import java.io.File
import java.security.KeyStore
import java.security.cert.CertificateFactory
import online.telderia.floravivo.FloraDriver
import online.telderia.floravivo.HubClient
import online.telderia.floravivo.PairingStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The brains from the app's start: the custom provider and the desktop hub set up on Setup › Brain, then a typed turn. */
@RunWith(RobolectricTestRunner::class)
class MainActivityBrainTest {
    private val goodKey = "sk-local-0123456789abcdef"

    private fun FloraDriver.saveServer(port: Int, key: String) {
        setup("BRAIN")
        fill("Address=http://127.0.0.1:$port/v1")
        fill("Key=$key")
        fill("Model name=echo-small")
        tap("Save and test")
    }

    @Test fun typedQuestionAnsweredByTheCustomProviderSavedInBrain() = StandIn("chat_server.py", 1, "--key", goodKey).use { server ->
        val flora = FloraDriver.launch()
        flora.saveServer(server.port, goodKey)
        assertTrue(flora.sheet().any { it.startsWith("Works · checked ") })
        flora.tap("Use my own key")

        flora.send("What is the tallest tree in the world?")

        // The stand-in repeats the message it was sent: the question, after the app's language directive.
        val reply = flora.ui.value.floraLine
        assertTrue(reply, reply.startsWith("You asked (") && reply.endsWith("What is the tallest tree in the world?"))
        assertEquals(CloudProvider.CUSTOM.id, flora.ui.value.lastProvider)
    }

    @Test fun providerKeySavedAndTestedThenBadKeyRefused() = StandIn("chat_server.py", 1, "--key", goodKey).use { server ->
        val flora = FloraDriver.launch()
        val config = BrainConfigStore(RuntimeEnvironment.getApplication())
        flora.saveServer(server.port, goodKey)
        assertTrue(flora.sheet().any { it.startsWith("Works · checked ") })
        assertEquals(listOf(CloudProvider.CUSTOM), config.configuredProviders())

        flora.fill("Key=sk-wrong-0000000000000000")
        flora.tap("Save and test")
        assertTrue(flora.sheet().contains("Your own server refused this key"))
        // The refused key stays saved, and the server still refuses it.
        assertEquals(ChatCompletionsClient.Result.Err("HTTP 401"),
            DirectBrain(config = config, client = ChatCompletionsClient()).testProvider(CloudProvider.CUSTOM))
    }

    @Test fun pairByCodeThenTurnThroughHub() = StandIn("hub_server.py", 3, "--code", "482915").use { server ->
        // The hub speaks HTTPS with the stand-in's own certificate: this run's trust store holds it (the app's https
        // rule is untouched), set before the app builds its hub client.
        val cert = File(server.lines[1].removePrefix("certificate ")).inputStream()
            .use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
        val trust = File.createTempFile("hub-trust", ".p12").apply { deleteOnExit() }
        // It keeps what the run already trusts (pom.xml's store with the cloud stand-in's certificate), since a client
        // built now may live on after this test.
        val keys = KeyStore.getInstance("PKCS12").apply {
            load(System.getProperty("javax.net.ssl.trustStore")?.let { File(it).readBytes().inputStream() }, "changeit".toCharArray())
            setCertificateEntry("hub", cert)
        }
        trust.outputStream().use { keys.store(it, "changeit".toCharArray()) }
        val props = mapOf("javax.net.ssl.trustStore" to trust.path, "javax.net.ssl.trustStorePassword" to "changeit",
            "javax.net.ssl.trustStoreType" to "PKCS12")
        val saved = props.mapValues { System.getProperty(it.key) }
        props.forEach { (k, v) -> System.setProperty(k, v) }
        try {
            val flora = FloraDriver.launch()
            flora.setup("BRAIN")
            flora.fill("Hub address=https://127.0.0.1:${server.port}")
            flora.fill("Pairing code=111111")
            flora.tap("Pair")
            assertTrue(flora.sheet().contains("Pairing failed."))
            assertFalse(flora.ui.value.paired)

            flora.fill("Pairing code=482915")
            flora.tap("Pair")
            assertTrue(flora.sheet().contains("Paired."))
            assertTrue(flora.ui.value.paired)

            flora.send("water the ferns")
            // The hub repeats what it was sent: the words, after the app's language directive.
            val reply = flora.ui.value.floraLine
            assertTrue(reply, reply.startsWith("The hub heard ") && reply.endsWith("water the ferns"))
            // Another client refreshes with the rotated refresh token the app's store now holds.
            val hub = HubClient(PairingStore(RuntimeEnvironment.getApplication()))
            assertEquals(HubClient.ChatResult.Ok("The hub heard 1 words: again"), hub.chat("again"))
            assertEquals("Claude says: The relay heard 2 words: status please" to "bridge", hub.bridge("status please", "warm", 2))
        } finally {
            saved.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
        }
    }
}
