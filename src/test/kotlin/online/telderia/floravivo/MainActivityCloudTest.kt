package online.telderia.floravivo

import android.os.Looper
import java.time.Duration
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import online.telderia.floravivo.byok.CloudProvider
import online.telderia.floravivo.byok.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The services at fixed addresses from Flora's start: model news, the ElevenLabs voice, the ChatGPT sign-in and the report
 * form, answered by stubs/cloud_services.py on port 443, which pom.xml's hosts file and trust store let the run reach by name.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityCloudTest {
    private fun cloud(vararg args: String) = StandIn("cloud_services.py", 2, "--port", "443", *args)

    /** Lets [seconds] pass on the main clock, where the view model's ticks and polls wait. */
    private fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test fun modelNewsTurnedOnShowsTheCataloguesNewsLine() = cloud("--catalog", "a/free-chat,b/free-tools,c/paid=0.000002").use {
        BrainNews(RuntimeEnvironment.getApplication()).enabled = false // switched off before this start
        val flora = FloraDriver.launch()
        flora.send("turn on model news")
        pass(60) // the view model's minute tick checks the catalogue
        flora.setup("BRAIN")
        val news = "I checked the live model catalog. 2 text models currently have zero token prices on OpenRouter. Ask which models are free to see options."
        assertTrue(news in flora.sheet { news in it })
        flora.close()
    }

    @Test fun elevenLabsVoiceChosenFromTalkSpeaksAReply() = cloud("--voices", "Aria,Roger").use {
        val flora = FloraDriver.launch()
        flora.setup("TALK")
        flora.fill("Key=xi-stand-in-key")
        flora.tap("Load voices")
        assertTrue(flora.sheet().containsAll(listOf("Aria", "Roger", "Voices loaded.")))
        flora.tap("Roger")
        flora.tap("Use ElevenLabs")
        var players = 0
        ShadowMediaPlayer.setCreateListener { _, _ -> players++ }
        flora.send("good morning")
        // The reply's audio came from the stand-in and played: the phone's own voice never starts here.
        assertEquals(1, players)
        assertEquals(flora.ui.value.floraLine, flora.ui.value.floraSpokenLine)
        flora.close()
    }

    @Test fun chatGptSignInCompletesOnceTheCodeIsEnteredThenAnswers() = cloud().use {
        val flora = FloraDriver.launch()
        flora.setup("BRAIN")
        flora.tap("Sign in with ChatGPT")
        val shown = flora.sheet().single { it.startsWith("Open https://auth.openai.com/codex/device and enter ") }
        // The owner enters the code on the page the app names.
        val entered = Request.Builder().url("https://auth.openai.com/codex/device")
            .post(FormBody.Builder().add("user_code", shown.substringAfterLast(" ")).build()).build()
        OkHttpClient().newCall(entered).execute().use { assertEquals(200, it.code) }
        pass(2) // the app polls every two seconds
        val works = { texts: List<String> -> texts.any { it.startsWith("Works · checked ") } }
        assertTrue(works(flora.sheet(works)))
        flora.tap("Use my own key")
        flora.send("Which fern likes shade?")
        val reply = flora.ui.value.floraLine
        assertTrue(reply, reply.startsWith("You asked (") && reply.endsWith("Which fern likes shade?"))
        assertEquals(CloudProvider.CHATGPT.id, flora.ui.value.lastProvider)
        flora.close()
    }

    @Config(qualifiers = "w411dp-h891dp") // a phone's screen, so the conversation under the face shows the reply
    @Test fun replyReportedFromItsLinkReachesTheForm() = cloud().use { form -> StandIn("chat_server.py", 1).use { brain ->
        val flora = FloraDriver.launch()
        flora.setup("BRAIN")
        flora.fill("Address=http://127.0.0.1:${brain.port}/v1")
        flora.tap("Save and test")
        flora.tap("Use my own key")
        flora.tap("Back")
        flora.tap("Close")
        flora.send("what colour is the sky")
        val reply = flora.ui.value.floraLine
        flora.tap("Report")
        flora.tap("Wrong or misleading")
        flora.fill("Your email=me@mail.example")
        flora.tap("Send")
        val sent = "Report sent. Thank you. We read every report and may reply by email."
        assertTrue(with(flora) { root().semanticsOwner.rootSemanticsNode.all().any { sent in texts(it) } })
        val printed = generateSequence(form::next).toList()
        assertEquals("report: Flora reply report: Wrong or misleading from me@mail.example", printed.firstOrNull())
        assertTrue(printed.toString(), "  $reply" in printed)
        flora.close()
    } }
}
