/*
 * Exercises DirectBrain.providerModels for the CUSTOM provider against a local chat server started
 * from chat_server.py with one accepted key. setUp installs the fake keystore, starts the server,
 * builds BrainConfigStore and hands it to DirectBrain, in that order. tearDown stops the server
 * process after every test.
 */
package online.telderia.floravivo.byok

import online.telderia.floravivo.face.FakeAndroidKeyStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The direct brain as the app builds it, against the chat-completions stand-in (the CUSTOM provider): its model list. */
@RunWith(RobolectricTestRunner::class)
class DirectBrainJobsTest {
    private val goodKey = "sk-local-0123456789abcdef"
    private lateinit var server: StandIn
    private lateinit var config: BrainConfigStore
    private lateinit var direct: DirectBrain

    @Before fun setUp() {
        FakeAndroidKeyStore.install()
        // The 1 means only the first output line, which carries the port, is read before the test
        // goes on.
        server = StandIn("chat_server.py", 1, "--key", goodKey)
        config = BrainConfigStore(RuntimeEnvironment.getApplication())
        direct = DirectBrain(config = config, client = ChatCompletionsClient())
    }

    @After fun tearDown() = server.close()

    /**
     * Built from the port the server printed, since it was started with port 0 and the system
     * chose one.
     */
    private val base get() = "http://127.0.0.1:${server.port}/v1"

    @Test fun providerModelsListed() {
        assertTrue(config.saveCustomServer(base, goodKey))
        val models = direct.providerModels(CloudProvider.CUSTOM).getOrThrow()
        assertEquals(listOf("echo-large", "echo-small"), models.map { it.id })
        assertEquals("Free", models.first().priceLine)

        // The wrong key is still saved, as the true result shows, and the list call then fails
        // with the server's 401 as the exception message.
        assertTrue(config.saveCustomServer(base, "sk-wrong-0000000000000000"))
        assertEquals("HTTP 401", direct.providerModels(CloudProvider.CUSTOM).exceptionOrNull()?.message)
    }
}
