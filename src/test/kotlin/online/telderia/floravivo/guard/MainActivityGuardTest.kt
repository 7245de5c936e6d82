/*
 * Drives the Guard setup page through FloraDriver against a portal process and checks what the
 * sheet shows, what GuardStore keeps, and what the portal itself reports through its admin state
 * URL. Each test launches its own driver. Teardown closes the driver, unpairs through GuardClient
 * and only then closes the portal. One test pairs and confirms through the UI. The other pairs and
 * confirms directly through GuardClient, so the page opens already paired, and then unpairs
 * through the UI.
 */
package online.telderia.floravivo.guard

import java.net.URL
import online.telderia.floravivo.FloraDriver
import online.telderia.floravivo.byok.StandIn
import online.telderia.floravivo.face.FakeAndroidKeyStore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The Guard pairing jobs from Flora's start: the Lost phone setup page against stubs/guard_portal.py. */
@RunWith(RobolectricTestRunner::class)
class MainActivityGuardTest {
    private val app = RuntimeEnvironment.getApplication()
    private val portal = StandIn("guard_portal.py", 2)
    /**
     * The same string is typed into the address field and expected back in every "Paired with ..."
     * line.
     */
    private val address = "http://127.0.0.1:${portal.port}"
    /**
     * Each test assigns this when it launches. Teardown reads it, so a test that fails before
     * launching also raises UninitializedPropertyAccessException in down().
     */
    private lateinit var flora: FloraDriver

    @After fun down() {
        flora.close()
        GuardClient.unpair(app)
        portal.close()
    }

    /**
     * Fetched fresh on every call, so it always reflects the portal after the latest tap. The
     * fingerprint and the devices list are read from here.
     */
    private fun state() = JSONObject(URL("$address/admin/state").readText())

    /** The setup sheet's text that starts with [start]. */
    private fun shown(start: String): String? = flora.sheet().firstOrNull { it.startsWith(start) }

    @Test fun pairsAndConfirmsTheFingerprint() {
        flora = FloraDriver.launch()
        flora.setup("GUARD")
        flora.fill("Guard portal address=$address")
        flora.fill("Pairing code=424242")
        flora.tap("Pair")
        // The fingerprint comes from the portal rather than a literal, so the expected sheet text
        // matches whatever the portal generated for this pairing.
        val fingerprint = state().getString("fingerprint")
        assertEquals(
            "Paired with a test server on the computer (USB only). Check the fingerprint $fingerprint, then confirm.",
            shown("Paired with a test"),
        )
        assertEquals("Paired with $address, not confirmed", shown("Paired with http"))
        // Pairing alone stores a state that is not pinned. Only Confirm sets pinned, as checked
        // after the tap below.
        assertFalse(GuardStore(app).state()!!.pinned)
        flora.tap("Confirm")
        assertEquals("Protected.", shown("Protected"))
        assertEquals("Paired with $address", shown("Paired with http"))
        assertTrue(GuardStore(app).state()!!.pinned)
        // A code pairs once.
        flora.tap("Pair")
        // The portal answers 403 to the reused code. The error is shown but the stored state stays
        // pinned, so a failed second pairing does not drop the confirmed one.
        assertEquals("the portal refused the code (HTTP 403)", shown("the portal refused"))
        assertTrue(GuardStore(app).state()!!.pinned)
    }

    @Test fun unpairs() {
        FakeAndroidKeyStore.install()
        // pair() returns a Result whose state is passed straight to confirm(), leaving GuardStore
        // paired and pinned before the activity starts.
        GuardClient.confirm(app, GuardClient.pair(app, address, "424242", "Test phone").getOrThrow().state)
        flora = FloraDriver.launch()
        flora.setup("GUARD")
        assertEquals("Paired with $address", shown("Paired with"))
        flora.tap("Unpair")
        assertEquals("Unpaired.", shown("Unpaired"))
        assertEquals("Not paired", shown("Not paired"))
        assertNull(GuardStore(app).state())
        // Unpairing from the page also removes the device on the portal side, as its admin state
        // shows an empty devices array.
        assertEquals(0, state().getJSONArray("devices").length())
    }
}
