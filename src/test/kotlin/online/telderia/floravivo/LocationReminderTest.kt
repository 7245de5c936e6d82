package online.telderia.floravivo

import online.telderia.floravivo.LocationReminderEngine.Clock
import online.telderia.floravivo.LocationReminderEngine.Fix
import online.telderia.floravivo.LocationReminderEngine.Place
import online.telderia.floravivo.LocationReminderEngine.Transition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocationReminderTest {
    private var now = 1_000_000_000L
    private val store = LocationReminderStore(RuntimeEnvironment.getApplication()) { Clock("run", 0L, now) }

    /** A fix [north] metres north of home, 10 m accurate, observed one second after the last. */
    private fun fixAt(north: Double): Fix {
        now += 1_000_000_000L
        return Fix(51.5 + north / 111_195.0, -0.12, 10.0, 0L, now)
    }

    @Test fun noArrivalFromAnUnknownStartOrAVagueFix() {
        store.savePlace(Place("work", 51.5, -0.12))
        store.add("work", Transition.ENTER, "check mail")
        assertTrue(store.observe(fixAt(20.0)).isEmpty()) // first fix inside sets the baseline only
        store.cancelAll()
        store.add("work", Transition.ENTER, "check mail")
        store.observe(fixAt(2_000.0))
        // 150 m away with 60 m accuracy can't be proven inside the 200 m area.
        now += 1_000_000_000L
        assertTrue(store.observe(Fix(51.5 + 150.0 / 111_195.0, -0.12, 60.0, 0L, now)).isEmpty())
        assertEquals(LocationReminderIntent.Clarify, LocationReminderIntent.parse("remind me when I get home"))
    }
}
