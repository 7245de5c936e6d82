/*
 * Checks three small rules: HubUrlGuard's verdict on a hub address, where the model list URL sits
 * for each CloudProvider, and how GptLiveInputPacer sets the wait before the next audio chunk.
 */
package online.telderia.floravivo.byok

import org.junit.Assert.assertEquals
import org.junit.Test

class HubAddressAndProviderRulesTest {
    /**
     * Only the verdict is compared; deny defaults to an empty set.
     */
    private fun verdict(address: String, deny: Set<String> = emptySet()) = HubUrlGuard.check(address, deny).verdict

    @Test fun hubAddressMustBeHttpsAndPrivateWhenLiteral() {
        assertEquals(HubUrlGuard.Verdict.OK, verdict("https://192.168.1.20"))
        assertEquals(HubUrlGuard.Verdict.OK, verdict("https://127.0.0.1:8443/"))
        assertEquals(HubUrlGuard.Verdict.OK, verdict("https://172.20.0.4"))
        assertEquals(HubUrlGuard.Verdict.BLOCKED, verdict("https://203.0.113.8"))
        assertEquals(HubUrlGuard.Verdict.BLOCKED, verdict("https://172.32.0.4"))
        assertEquals(HubUrlGuard.Verdict.NOT_HTTPS, verdict("http://192.168.1.20"))
        // An address carrying user info before the host is refused as a bad URL.
        assertEquals(HubUrlGuard.Verdict.BAD_URL, verdict("https://good@192.168.1.20"))
    }

    @Test fun modelListsSitBesideTheChatEndpoint() {
        assertEquals("https://openrouter.ai/api/v1/models", CloudProvider.OPENROUTER.modelsUrl())
        // A custom base without a scheme gets http, and a chat-completions path is trimmed back to
        // its /v1 base before /models is added.
        assertEquals("http://127.0.0.1:8080/v1/models", CloudProvider.CUSTOM.modelsUrl("127.0.0.1:8080/v1/"))
        assertEquals("http://127.0.0.1:8080/v1/models", CloudProvider.CUSTOM.modelsUrl("http://127.0.0.1:8080/v1/chat/completions"))
        assertEquals(CloudProvider.DEEPSEEK, CloudProvider.fromId("deepseek"))
        assertEquals(null, CloudProvider.fromId(""))
    }

    @Test fun liveInputCatchesUpAfterALateSend() {
        val pacer = GptLiveInputPacer()
        pacer.sent(0L, 320) // 20 ms of audio
        pacer.sent(25_000_000L, 320) // 5 ms late
        // Two 320-sample chunks hold 40 ms of audio. The second was sent at 25 ms, so the next is
        // due at 40 ms, 15 ms from now.
        assertEquals(15_000_000L, pacer.delay(25_000_000L))
    }
}
