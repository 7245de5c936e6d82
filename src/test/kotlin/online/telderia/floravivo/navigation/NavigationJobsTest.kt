package online.telderia.floravivo.navigation

import android.content.Intent
import android.view.accessibility.AccessibilityNodeInfo
import online.telderia.floravivo.hands.FloraHands
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavigationJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun maps(vararg labels: Pair<String, Boolean>) = AccessibilityNodeInfo.obtain().apply {
        packageName = NavigationRequest.MAPS_PACKAGE
        labels.forEach { (label, clickable) ->
            shadowOf(this).addChild(AccessibilityNodeInfo.obtain().apply { text = label; isClickable = clickable })
        }
    }

    @Test fun navigateOpensMapsDirections() {
        val cmd = NavigationRequest.parse("navigate to the station") as NavigationRequest.Command.Directions
        assertEquals(true, MapsDirections.open(app, cmd.destination))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(NavigationRequest.MAPS_PACKAGE, opened.`package`)
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=the%20station&dir_action=navigate", opened.dataString)
    }

    @Test fun tripCardFollowsMaps() {
        val hands = Robolectric.setupService(FloraHands::class.java)
        val session = MapsTripSession()
        val token = session.start(1_000L, track = true)
        assertEquals(MapsTripParser.Mode.WAITING, session.card(1_000L, true)?.mode)

        shadowOf(hands).setRootInActiveWindow(maps("12 min" to false, "5.2 km" to false, "Start" to true))
        session.accept(token, hands.readMapsTrip(2_000L) { true }, 2_000L, true)
        assertEquals(MapsTripSession.Card(MapsTripParser.Mode.PREVIEW, "5.2 km", "12 min", 1), session.card(3_000L, true))

        shadowOf(hands).setRootInActiveWindow(maps("10 min" to false, "4.8 km" to false, "Exit navigation" to true))
        session.accept(token, hands.readMapsTrip(4_000L) { true }, 4_000L, true)
        assertEquals(MapsTripSession.Card(MapsTripParser.Mode.NAVIGATION, "4.8 km", "10 min", 0), session.card(4_500L, true))

        // Not allowed (locked, hands off): nothing is read and the trip ends.
        assertNull(hands.readMapsTrip(5_000L) { false })
        assertNull(session.card(5_000L, false))
    }
}
