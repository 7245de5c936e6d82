package online.telderia.floravivo.guard

import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import online.telderia.floravivo.ReminderSpeechPrivacy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** The rules the Guard jobs rest on: what a signed command must be, who may hold the media lease, which voice reads private text. */
@RunWith(RobolectricTestRunner::class)
class GuardRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun envelopeOnlyVerifiesSignedForThisDeviceAndChallenge() {
        val owner = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val stranger = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        fun signed(args: Map<String, String>, signedArgs: Map<String, String> = args) = GuardEnvelope.Envelope(
            "c1", "dev", "ch", "ring", 5L, args,
            Base64.getEncoder().encodeToString(Signature.getInstance("SHA256withECDSA").run {
                initSign(owner.private)
                update(GuardEnvelope.canonical("c1", "dev", "ch", "ring", 5L, signedArgs).toByteArray())
                sign()
            }),
        )
        val env = signed(mapOf("seconds" to "30"))
        val ok = GuardEnvelope.verify(env, listOf(stranger.public, owner.public), "dev") { it == "ch" }
        assertEquals(GuardEnvelope.Command("c1", GuardEnvelope.Cmd.RING, mapOf("seconds" to "30"), 5L), (ok as GuardEnvelope.Result.Ok).command)
        fun reason(r: GuardEnvelope.Result) = (r as GuardEnvelope.Result.Rejected).reason
        assertEquals("not addressed to this device", reason(GuardEnvelope.verify(env, listOf(owner.public), "other") { true }))
        assertEquals("stale or unknown challenge", reason(GuardEnvelope.verify(env, listOf(owner.public), "dev") { false }))
        assertEquals("not signed by the owner", reason(GuardEnvelope.verify(env, listOf(stranger.public), "dev") { true }))
        val tampered = signed(mapOf("seconds" to "120"), signedArgs = mapOf("seconds" to "30"))
        assertEquals("not signed by the owner", reason(GuardEnvelope.verify(tampered, listOf(owner.public), "dev") { true }))
        assertNull(GuardEnvelope.ringSeconds(mapOf("seconds" to "121")))
        assertNull(GuardEnvelope.messageText(mapOf("text" to "  ")))
    }

    private class Screen(var visible: Boolean, var free: Boolean = true) : GuardMediaSession.Host {
        val released = mutableListOf<Boolean>()
        override fun tryAcquire() = free
        override fun tryAcquireRecovery() = free
        override fun visible() = visible
        override fun release(allowResume: Boolean) { released += allowResume }
    }

    @Test fun mediaLeaseHoldsOneCaptureAndOnlyOnScreenUnlessRecovery() = runBlocking {
        val screen = Screen(visible = false)
        GuardMediaSession.bind(screen)
        try {
            // Off screen only with recovery capture on; a busy screen refuses.
            assertNull(GuardMediaSession.run(recovery = false) { "ran" })
            screen.free = false
            assertNull(GuardMediaSession.run(recovery = true) { "ran" })
            screen.free = true
            screen.visible = true
            // One capture at a time; stop ends it (current turns false) and nothing resumes after.
            val started = CompletableDeferred<() -> Boolean>()
            val first = async { GuardMediaSession.run(false) { current -> started.complete(current); while (current()) yield(); "stopped" } }
            val current = started.await()
            assertNull(GuardMediaSession.run(false) { "second" })
            GuardMediaSession.stop()
            assertEquals("stopped", first.await())
            assertFalse(current())
            assertEquals(listOf(false), screen.released)
            // Leaving the screen ends a capture granted on screen.
            assertEquals(false, GuardMediaSession.run(false) { current -> GuardMediaSession.mainPaused(); current() })
            assertEquals(listOf(false, false), screen.released)
        } finally {
            GuardMediaSession.unbind(screen)
        }
        // With no screen bound, recovery capture may run.
        assertEquals("ran", GuardMediaSession.run(recovery = true) { "ran" })
    }

    @Test fun privateTextNeedsAnOnDeviceVoiceUnlessOnlineVoicesAreAllowed() {
        val engine = TextToSpeech(app) {}
        val network = Voice("net", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, true, emptySet())
        ShadowTextToSpeech.addVoice(network)
        assertTrue(ReminderSpeechPrivacy.prepare(engine) { true })
        assertFalse(ReminderSpeechPrivacy.prepare(engine) { false })
        val local = Voice("local", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet())
        ShadowTextToSpeech.addVoice(local)
        assertTrue(ReminderSpeechPrivacy.prepare(engine) { false })
        assertEquals(local, shadowOf(engine).currentVoice)
    }
}
