/*
 * Checks that the assistant entry points start MainActivity only when they should. An entry intent
 * built with false opens nothing. The legacy assist activity opens MainActivity with ACTION_MAIN
 * unless the keyguard reports locked.
 */
package online.telderia.floravivo.assistant

import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Intent
import online.telderia.floravivo.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AssistantJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun notSelectedOpensNothing() {
        Robolectric.buildActivity(AssistantEntryActivity::class.java, AssistantRequests.entryIntent(app, false, null)).create()
        // nextStartedActivity is null when no activity start was recorded.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun legacyAssistOpensMainUnlessLocked() {
        Robolectric.buildActivity(FloraLegacyAssistActivity::class.java).create()
        // Reading nextStartedActivity removes it from the shadow's queue, so the later null check
        // only sees starts made after locking.
        val main = shadowOf(app).nextStartedActivity
        assertEquals(ComponentName(app, MainActivity::class.java), main.component)
        assertEquals(Intent.ACTION_MAIN, main.action)

        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        Robolectric.buildActivity(FloraLegacyAssistActivity::class.java).create()
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
