package online.telderia.floravivo.assistant

import android.app.assist.AssistContent
import android.app.assist.AssistStructure
import android.content.ComponentName
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.test.platform.app.InstrumentationRegistry
import online.telderia.floravivo.FloraDriver
import online.telderia.floravivo.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The phone's assistant gesture reaching Flora: her session's Talk hands MainActivity a one-time token, and she listens. */
@RunWith(RobolectricTestRunner::class)
class MainActivityAssistantTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun sessionActionHandsOneTimeToken() {
        Settings.Secure.putString(
            app.contentResolver, "voice_interaction_service",
            ComponentName(app, FloraVoiceInteractionService::class.java).flattenToString(),
        )
        val flora = FloraDriver.launch()
        // The assistant gesture shows Flora's session; Share lets the shop in front hand its assist data over once, and
        // Talk asks Android to start her entry activity.
        val session = Robolectric.buildService(FloraAssistantSessionService::class.java).create().get().onNewSession(null)
        shadowOf(session).create()
        session.show(null, 0)
        flora.tap("Share current app and website host")
        session.onHandleAssist(Bundle(), AssistStructure().apply { activityComponent = ComponentName("com.example.shop", "Cart") },
            AssistContent().apply { webUri = Uri.parse("https://shop.example.com/cart") })
        flora.tap("Talk to Flora")
        val entry = shadowOf(session).lastAssistantActivityIntent
        val activity = Robolectric.buildActivity(AssistantEntryActivity::class.java, entry).create().get()
        assertTrue(activity.isFinishing)
        val main = shadowOf(app).nextStartedActivity
        assertEquals(ComponentName(app, MainActivity::class.java), main.component)
        // Only a token travels; the request itself stays in memory and is handed over once.
        assertEquals(setOf("flora_assistant_one_time_request"), main.extras!!.keySet())
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(flora.activity, main)
        assertEquals("Getting ready...", flora.ui.value.status) // the assistant asked her to listen
        assertNull(AssistantRequests.consume(main))
    }
}
