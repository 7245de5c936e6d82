/*
 * Drives MainActivity through FloraDriver and checks both ends of Flora's voice: a typed reply
 * read aloud through Robolectric's TextToSpeech shadow, and a spoken turn taken by Android's
 * SpeechRecognizer shadow. The @Before method runs ahead of every test and registers a recognition
 * service with the package manager, so the platform recogniser resolves as present. Each voice
 * test then triggers the shadow's callbacks by hand (onInit, results, permission answers), and
 * calls like settle let the main looper carry the turn to the screen before the asserts.
 */
package online.telderia.floravivo

import android.Manifest
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/** Flora's voice from her start: a reply spoken by the phone voice, and a turn heard by Android's recogniser. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhoneTtsShadow::class])
class MainActivityVoiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun replySpokenWithThePhoneVoice() {
        // Declared before launch, because the activity makes its TextToSpeech while launching and
        // the shadow's last instance is read straight after.
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK)
        val flora = FloraDriver.launch()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The engine counts as ready only after this callback, so the reply below can be spoken
        // and not just shown.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS) // the phone's speech engine is ready
        flora.send("what is 12 times 7")
        assertEquals("84", flora.ui.value.floraLine)
        assertEquals("84", tts.lastSpokenText)
    }

    /**
     * Stands for an installed recogniser on the phone; the service's package and name only need to
     * resolve, nothing runs them.
     */
    @Before fun recogniser() = shadowOf(app.packageManager).addResolveInfoForIntent(
        Intent(RecognitionService.SERVICE_INTERFACE),
        ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "android.speech.stand"; name = "Recogniser" } },
    )

    @Test fun listeningTurnFallsToAndroidsRecogniser() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val flora = FloraDriver.launch()
        // Recording is already allowed, so talk starts listening at once, without the permission
        // screen of talkAsksForTheMicrophone.
        flora.talk() // Vosk's model is not on this phone: Android's recogniser listens
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(Bundle().apply {
            // The first hypothesis carries a leading space; the userLine assert below shows it
            // arrives trimmed, and the 0.93 score picks it over "time".
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(" set a timer for five minutes", "set a time for five minutes"))
            putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, floatArrayOf(0.93f, 0.4f)) // clear enough to act on unreviewed
        })
        flora.settle()
        assertEquals("set a timer for five minutes", flora.ui.value.userLine)
        assertEquals("platform", flora.activity.vm.voice.lastSttEngine)
        assertEquals(true, flora.ui.value.floraLine.startsWith("Okay — timer set for 5 minutes."))
    }

    @Test fun talkAsksForTheMicrophone() {
        val flora = FloraDriver.launch()
        flora.talk()
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(flora.activity).lastRequestedPermission.requestedPermissions.single())
        flora.deny() // Don't allow: she says so, the note shows and nothing listens
        assertEquals("I can't hear you: my microphone is off. Tap the note at the top to allow it.", flora.ui.value.floraLine)
        assertNotNull(flora.tagged("note"))
        // Passes both when no recogniser was ever made and when one exists with no listening
        // intent.
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it).lastRecognizerIntent })
        flora.tap("Tap here to allow")
        flora.allow() // allowed: the turn starts, and Android's recogniser hears it
        // The turn reaches the recogniser only after the allow answer, not after the earlier
        // denial.
        assertNotNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it).lastRecognizerIntent })
        flora.say("what time is it")
        assertNull(flora.tagged("note"))
        assertEquals("what time is it", flora.ui.value.userLine)
    }
}
