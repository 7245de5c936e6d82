package online.telderia.floravivo.byok

import online.telderia.floravivo.face.FakeAndroidKeyStore
import online.telderia.floravivo.HubClient
import online.telderia.floravivo.PairingStore
import online.telderia.floravivo.offline.OfflineBrainHub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The direct brain as the app builds it, against the chat-completions stand-in (the CUSTOM provider). */
@RunWith(RobolectricTestRunner::class)
class DirectBrainJobsTest {
    private val goodKey = "sk-local-0123456789abcdef"
    private lateinit var server: StandIn
    private lateinit var config: BrainConfigStore
    private lateinit var direct: DirectBrain
    private lateinit var hubBrain: HubBrain

    @Before fun setUp() {
        FakeAndroidKeyStore.install()
        server = StandIn("chat_server.py", 1, "--key", goodKey)
        val app = RuntimeEnvironment.getApplication()
        config = BrainConfigStore(app)
        direct = DirectBrain(config = config, client = ChatCompletionsClient())
        hubBrain = HubBrain(HubClient(PairingStore(app)))
        OfflineBrainHub.init(app) { _, _ -> }
    }

    @After fun tearDown() = server.close()

    private val base get() = "http://127.0.0.1:${server.port}/v1"

    @Test fun typedQuestionAnsweredByCustomProvider() {
        assertTrue(config.saveCustomServer(base, goodKey))
        config.saveModel(CloudProvider.CUSTOM, "echo-small")
        config.brainMode = BrainMode.DIRECT
        val brain = OfflineBrainHub.wrap(BrainRouter.resolve(config, hubBrain, direct))

        val reply = brain.chat("What is the tallest tree in the world?")

        assertEquals(HubClient.ChatResult.Ok("You asked (8 words): What is the tallest tree in the world?"), reply)
        assertEquals(CloudProvider.CUSTOM, direct.lastProvider)
    }

    @Test fun providerKeySavedAndTestedThenBadKeyRefused() {
        // As the app's Setup does: save the server and key, then test the saved provider.
        assertTrue(config.saveCustomServer(base, goodKey))
        config.saveModel(CloudProvider.CUSTOM, "echo-small")
        assertTrue(direct.testProvider(CloudProvider.CUSTOM) is ChatCompletionsClient.Result.Ok)
        val now = System.currentTimeMillis()
        assertTrue(ProviderCheck.worksLine(now, now).startsWith("Works · checked "))
        assertEquals(listOf(CloudProvider.CUSTOM), config.configuredProviders())

        assertTrue(config.saveCustomServer(base, "sk-wrong-0000000000000000"))
        assertEquals(ChatCompletionsClient.Result.Err("HTTP 401"), direct.testProvider(CloudProvider.CUSTOM))
    }

    @Test fun providerModelsListed() {
        assertTrue(config.saveCustomServer(base, goodKey))
        val models = direct.providerModels(CloudProvider.CUSTOM).getOrThrow()
        assertEquals(listOf("echo-large", "echo-small"), models.map { it.id })
        assertEquals("Free", models.first().priceLine)

        assertTrue(config.saveCustomServer(base, "sk-wrong-0000000000000000"))
        assertEquals("HTTP 401", direct.providerModels(CloudProvider.CUSTOM).exceptionOrNull()?.message)
    }
}
