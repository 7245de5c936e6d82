/*
 * Checks ServiceAccess's consent flow, PhoneIntent parsing and FloraHands' settings check
 * directly, without launching MainActivity. ServiceAccess.disclosureRequired is a shared setting.
 * The consent test switches it on and resets it to always-false in finally so later tests see no
 * disclosure.
 */
package online.telderia.floravivo.hands

import android.content.ComponentName
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneControlJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun consentComesBeforeSettings() {
        ServiceAccess.disclosureRequired = { true }
        try {
            // The first request shows the disclosure and starts no activity; settings are not
            // opened before consent.
            assertEquals(ServiceAccess.Outcome.DISCLOSURE_SHOWN, ServiceAccess.request(app, ServiceKind.HANDS))
            assertNull(shadowOf(app).nextStartedActivity)
            // Declining records "declined" as the first element of lastChoice and still opens
            // nothing.
            ServiceAccess.notNow(app, ServiceKind.HANDS)
            assertNull(shadowOf(app).nextStartedActivity)
            assertEquals("declined", ServiceAccess.lastChoice(app, ServiceKind.HANDS)?.first)

            ServiceAccess.request(app, ServiceKind.HANDS)
            // After a fresh request, allow opens accessibility settings and returns true. A second
            // allow with no new request returns false and opens nothing.
            assertTrue(ServiceAccess.allow(app, ServiceKind.HANDS))
            assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
            assertFalse(ServiceAccess.allow(app, ServiceKind.HANDS))
        } finally {
            ServiceAccess.disclosureRequired = { false }
        }
    }

    @Test fun exitFloraComesBackToHer() {
        assertEquals(PhoneIntent.Command.ReturnToFlora, PhoneIntent.parse("exit Flora"))
    }

    @Test fun enabledOnlyWhenListedInSettings() {
        assertFalse(FloraHands.enabledInSettings(app))
        // ENABLED_ACCESSIBILITY_SERVICES is a colon-separated list. Another entry is placed first,
        // so the check must find Flora's flattened component among the entries rather than compare
        // the whole string.
        Settings.Secure.putString(
            app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "other.app/.Service:" + ComponentName(app, FloraHands::class.java).flattenToString(),
        )
        assertTrue(FloraHands.enabledInSettings(app))
    }
}
