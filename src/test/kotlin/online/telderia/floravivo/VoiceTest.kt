/*
 * Drives Voice against Robolectric's text-to-speech shadow, showing a failed cloud voice request
 * falling back to the phone's engine. readyVoice makes the UK locale available, builds and inits
 * Voice, then fires the captured engine's init listener with SUCCESS, all before speak is called.
 * settle idles the main looper until a condition holds or ten seconds pass, because the spoken
 * text is not there yet when speak returns.
 */
package online.telderia.floravivo

import android.os.Looper
import android.speech.tts.TextToSpeech
import java.util.Locale
import org.junit.Assert.assertEquals
import online.telderia.floravivo.byok.throughClosedLoopback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech

/** The phone's speech engine: Robolectric's stand-in, also accepting a pitch. */
@Implements(TextToSpeech::class)
class PhoneTtsShadow : ShadowTextToSpeech() {
    /**
     * Reports SUCCESS for any pitch, so a pitch set by Voice is accepted by this shadow.
     */
    @Implementation protected fun setPitch(pitch: Float): Int = TextToSpeech.SUCCESS
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhoneTtsShadow::class])
class VoiceTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun readyVoice(): Pair<Voice, ShadowTextToSpeech> {
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK)
        val voice = Voice(app)
        voice.init()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Completes engine start-up by hand with SUCCESS, which a real engine would report through
        // this listener.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        return voice to tts
    }

    private fun settle(until: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!until() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // The 20 ms pause keeps the wait loop from spinning between idles.
            Thread.sleep(20)
        }
    }

    @Test fun cloudVoiceTriedThenPhoneVoiceTakesOver() {
        // The cloud voice's host is sent to a closed loopback port, so its request fails here.
        throughClosedLoopback {
            val (voice, tts) = readyVoice()
            val events = mutableListOf<String>()
            voice.onOutputEvent = { events += it }
            voice.onlineVoiceAllowed = { true }
            // The configuration is supplied together with onlineVoiceAllowed returning true, so
            // speak attempts the cloud path first.
            voice.elevenConfig = { Triple("sk_test", "voice123", "eleven_flash_v2_5") }
            voice.speak("Hello there.")
            settle { tts.lastSpokenText != null }
            // Events arrive in this order: the request, its transport failure, then the switch to
            // the phone voice.
            assertEquals(listOf("eleven_request", "eleven_error_transport", "eleven_fallback"), events)
            assertEquals("Hello there.", tts.lastSpokenText)
        }
    }
}
