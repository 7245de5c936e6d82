/*
 * Checks navigation lines typed into MainActivity: a directions request opening Maps with a built
 * URL, and trip tracking that reads the Maps window through FloraHands. The trip test lists
 * FloraHands in accessibility settings, connects it by reflection and feeds Maps screens through
 * its active window. It then advances the main looper two seconds at a time so each poll updates
 * the trip card in ui.value.mapsTrip. Locking the keyguard makes the next poll end the trip.
 */
package online.telderia.floravivo.navigation

import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityNodeInfo
import java.time.Duration
import online.telderia.floravivo.FloraDriver
import online.telderia.floravivo.hands.FloraHands
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Navigation typed into MainActivity's message box. */
@RunWith(RobolectricTestRunner::class)
class MainActivityNavigationTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Only the trip test creates the service. end() destroys it when set, even after a failed
     * assertion.
     */
    private var hands: ServiceController<FloraHands>? = null

    @After fun end() {
        hands?.destroy()
    }

    /**
     * Builds a root node under the Maps package with one child per label, each clickable or not as
     * its pair says.
     */
    private fun maps(vararg labels: Pair<String, Boolean>) = AccessibilityNodeInfo.obtain().apply {
        packageName = NavigationRequest.MAPS_PACKAGE
        labels.forEach { (label, clickable) ->
            shadowOf(this).addChild(AccessibilityNodeInfo.obtain().apply { text = label; isClickable = clickable })
        }
    }

    @Test fun navigateOpensMapsDirections() {
        val flora = FloraDriver.launch()
        flora.send("navigate to the station")
        assertTrue(flora.ui.value.floraLine, flora.ui.value.floraLine.startsWith("Opening directions in Maps."))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(NavigationRequest.MAPS_PACKAGE, opened.`package`)
        // The destination is URL-encoded, with the space written as %20, and dir_action=navigate
        // asks for turn-by-turn directions.
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=the%20station&dir_action=navigate", opened.dataString)
    }

    @Test fun tripCardFollowsMaps() {
        // Flora Hands switched on in accessibility settings, and connected by Android.
        Settings.Secure.putString(
            app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, FloraHands::class.java).flattenToString(),
        )
        hands = Robolectric.buildService(FloraHands::class.java).create()
        val service = hands!!.get()
        // create() only runs onCreate, so onServiceConnected is invoked by reflection as Android
        // would after binding.
        FloraHands::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        // A clickable "Start" marks the preview screen. The card below holds the mode, then the
        // distance, then the time, then 0.
        shadowOf(service).setRootInActiveWindow(maps("12 min" to false, "5.2 km" to false, "Start" to true))
        val flora = FloraDriver.launch()

        flora.send("track this trip")
        assertTrue(flora.ui.value.floraLine, flora.ui.value.floraLine.startsWith("I'll check Maps locally for up to twelve hours."))
        assertEquals(MapsTripSession.Card(MapsTripParser.Mode.PREVIEW, "5.2 km", "12 min", 0), flora.ui.value.mapsTrip)

        // An "Exit navigation" control marks active navigation, with new time and distance values.
        shadowOf(service).setRootInActiveWindow(maps("10 min" to false, "4.8 km" to false, "Exit navigation" to true))
        // Advancing the main looper two seconds lets one poll run and pick up the new screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // Maps is read every two seconds
        assertEquals(MapsTripSession.Card(MapsTripParser.Mode.NAVIGATION, "4.8 km", "10 min", 0), flora.ui.value.mapsTrip)

        // Not allowed (locked): nothing is read and the trip ends.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        // The poll after the lock reads nothing and clears the card to null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNull(flora.ui.value.mapsTrip)
    }
}
