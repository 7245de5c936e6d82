/*
 * Checks how OfflineFallbackBrain chooses between a primary brain and a local one, using Scripted
 * brains that return fixed results and count their calls. The two lambdas after the brains act as
 * the offline-answers switch and the online check, as the tests vary them. The optional trailing
 * lambda records events. The file also checks that OfflineBrainHub's own brain, with no model,
 * reports not ready and answers with an error.
 */
package online.telderia.floravivo.offline

import online.telderia.floravivo.HubClient
import online.telderia.floravivo.PairingStore
import online.telderia.floravivo.byok.Brain
import online.telderia.floravivo.byok.BrainConfigStore
import online.telderia.floravivo.byok.BrainRouter
import online.telderia.floravivo.byok.ChatCompletionsClient
import online.telderia.floravivo.byok.DirectBrain
import online.telderia.floravivo.byok.HubBrain
import online.telderia.floravivo.byok.ProviderRequest
import online.telderia.floravivo.face.FakeAndroidKeyStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OfflineFallbackTest {
    /** Plays the on-device model (its native engine can't load on the JVM); [stream] sends a token first. */
    private class Scripted(private val ready: Boolean, private val result: HubClient.ChatResult, private val stream: Boolean = false) : Brain {
        var calls = 0
        override fun isReady() = ready
        override fun chat(
            text: String, tainted: Boolean, personaMode: String?, personaBoldness: Int?, imageB64: String?,
            bridge: Boolean, fast: Boolean, senses: Map<String, Any?>?, memoryBlock: String?,
            onToken: ((String) -> Unit)?, request: ProviderRequest?,
        ): HubClient.ChatResult {
            calls++
            if (stream) onToken?.invoke("partial ")
            return result
        }
    }

    @Test fun offlineTakesOverWhenNoCloudBrainIsSet() {
        FakeAndroidKeyStore.install()
        val app = RuntimeEnvironment.getApplication()
        val config = BrainConfigStore(app)
        // A fresh config store has no cloud brain set, which the fallback reports as
        // reason=no_cloud_brain.
        val primary = BrainRouter.resolve(config, HubBrain(HubClient(PairingStore(app))), DirectBrain(config = config, client = ChatCompletionsClient()))
        val local = Scripted(true, HubClient.ChatResult.Ok("Offline: the kettle is on."))
        val events = mutableListOf<Pair<String, String>>()
        val brain = OfflineFallbackBrain(primary, local, { true }, { true }) { what, detail -> events += what to detail }

        val outcome = brain.chatWithOrigin("is the kettle on?")

        assertEquals(ChatOutcome(HubClient.ChatResult.Ok("Offline: the kettle is on."), ReplyOrigin.LOCAL), outcome)
        // Exactly one event is logged, naming why the local brain answered.
        assertEquals(listOf("offline_brain_used" to "reason=no_cloud_brain"), events)
        // The app's own on-device brain, with no model downloaded, is not ready and fails soft.
        OfflineBrainHub.init(app) { _, _ -> }
        assertEquals(false, OfflineBrainHub.getBrain().isReady())
        assertEquals(HubClient.ChatResult.Err("offline brain not ready"), OfflineBrainHub.getBrain().chat("hello"))
    }

    @Test fun fallbackRules() {
        val failed = HubClient.ChatResult.Err("HTTP 503")
        val ok = HubClient.ChatResult.Ok("local answer")
        // Builds a fallback from the given parts and runs one turn. onToken is a no-op, so a
        // streamed token only marks that text was already sent.
        fun outcome(primary: Brain, local: Brain = Scripted(true, ok), enabled: Boolean = true, online: Boolean = true,
                    image: String? = null) =
            OfflineFallbackBrain(primary, local, { enabled }, { online }).chatWithOrigin("q", imageB64 = image, onToken = {})

        // A ready cloud brain that fails hands the turn to the local model...
        assertEquals(ChatOutcome(ok, ReplyOrigin.LOCAL), outcome(Scripted(true, failed)))
        // ...but not once it has streamed text, nor with an image, nor when offline answers are off.
        assertEquals(ChatOutcome(failed, ReplyOrigin.PRIMARY), outcome(Scripted(true, failed, stream = true)))
        // A failed turn that carries an image stays with the primary even though the local brain
        // is ready.
        assertEquals(ChatOutcome(failed, ReplyOrigin.PRIMARY), outcome(Scripted(true, failed), image = "aGk="))
        assertEquals(ChatOutcome(failed, ReplyOrigin.PRIMARY), outcome(Scripted(true, failed), enabled = false))
        // Without internet the local model answers first and the cloud is not called.
        val cloud = Scripted(true, HubClient.ChatResult.Ok("cloud"))
        // Offline, the local brain answers and the cloud brain's counter stays at 0. Online, the
        // same cloud brain's Ok reply passes through as PRIMARY.
        assertEquals(ChatOutcome(ok, ReplyOrigin.LOCAL), outcome(cloud, online = false))
        assertEquals(0, cloud.calls)
        assertEquals(ChatOutcome(HubClient.ChatResult.Ok("cloud"), ReplyOrigin.PRIMARY), outcome(cloud))
    }
}
