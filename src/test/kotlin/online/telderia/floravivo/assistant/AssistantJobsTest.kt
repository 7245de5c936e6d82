package online.telderia.floravivo.assistant

import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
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

@RunWith(RobolectricTestRunner::class)
class AssistantJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun sessionActionHandsOneTimeToken() {
        Settings.Secure.putString(
            app.contentResolver, "voice_interaction_service",
            ComponentName(app, FloraVoiceInteractionService::class.java).flattenToString(),
        )
        val shared = AssistantContextSummary.fromUntrusted("com.example.shop", "https://shop.example.com/cart")
        val entry = AssistantRequests.entryIntent(app, talk = true, summary = shared)
        val activity = Robolectric.buildActivity(AssistantEntryActivity::class.java, entry).create().get()
        assertTrue(activity.isFinishing)
        val main = shadowOf(app).nextStartedActivity
        assertEquals(ComponentName(app, MainActivity::class.java), main.component)
        // Only a token travels; the request itself stays in memory and is handed over once.
        assertEquals(setOf("flora_assistant_one_time_request"), main.extras!!.keySet())
        val request = AssistantRequests.consume(Intent(main))
        assertEquals(AssistantRequest(true, AssistantContextSummary("com.example.shop", "shop.example.com")), request)
        assertNull(AssistantRequests.consume(main))
    }

    @Test fun notSelectedOpensNothing() {
        Robolectric.buildActivity(AssistantEntryActivity::class.java, AssistantRequests.entryIntent(app, false, null)).create()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun legacyAssistOpensMainUnlessLocked() {
        Robolectric.buildActivity(FloraLegacyAssistActivity::class.java).create()
        val main = shadowOf(app).nextStartedActivity
        assertEquals(ComponentName(app, MainActivity::class.java), main.component)
        assertEquals(Intent.ACTION_MAIN, main.action)

        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        Robolectric.buildActivity(FloraLegacyAssistActivity::class.java).create()
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
