package online.telderia.floravivo

import android.Manifest
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class LocationReminderMonitorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java))

    /** A GPS fix [north] metres north of home, taken after the monitor's 30 s interval. */
    private fun moveTo(north: Double) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31)) // the monitor asks for a fix every 30 s
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 51.5 + north / 111_195.0; longitude = -0.12; accuracy = 10f
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos(); time = System.currentTimeMillis()
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun arrivalHomeShowsTheReminderThatOpensFlora() = runBlocking<Unit> {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        locations.setLocationEnabled(true)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val controller = LocationReminderController(app)
        suspend fun say(words: String) = controller.handle(LocationReminderIntent.parse(words)!!, true)

        val saving = GlobalScope.async(Dispatchers.Unconfined) { say("save this place as home") }
        moveTo(0.0)
        assertTrue(saving.await(), saving.await().startsWith("Saved this location as home"))
        assertTrue(say("remind me when I get home to water the plants").startsWith("Location reminder 1 set: water the plants"))

        val heard = mutableListOf<String>()
        val monitor = LocationReminderMonitor(app, { heard += it }, {}) { it.run() }
        monitor.start()
        shadowOf(Looper.getMainLooper()).idle()
        moveTo(3_000.0)
        moveTo(15.0)
        assertEquals(listOf("Reminder: water the plants."), heard)
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Arrived at home", shown.extras.getCharSequence("android.title").toString())
        assertEquals(MainActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)
        assertEquals("You have no location reminders.", say("my location reminders")) // delivered, so done
        monitor.stop()
    }
}
