/*
 * Launches the app through FloraDriver and types four pantry requests in turn. Each request's
 * reply line is checked, along with the list held in a PantryStore opened on the application. The
 * steps depend on each other: rice is added, asked about, listed and removed, leaving the store
 * empty.
 */
package online.telderia.floravivo.pantry

import online.telderia.floravivo.FloraDriver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The pantry from the app's start: typed requests, the screen's replies and the app's own store. */
@RunWith(RobolectricTestRunner::class)
class MainActivityPantryTest {
    @Test fun addAskListRemove() {
        val flora = FloraDriver.launch()
        // A store over the same application sees what the typed requests wrote.
        val store = PantryStore(RuntimeEnvironment.getApplication())

        flora.send("add rice to my pantry")
        assertEquals("Added rice to your pantry.", flora.ui.value.floraLine)
        assertEquals(listOf("rice"), store.list().map { it.name })

        flora.send("do I have rice in the pantry")
        assertEquals("Yes — you've got rice.", flora.ui.value.floraLine)
        assertEquals("rice", Pantry.find("rice", store.list())?.name)

        flora.send("what's in my pantry")
        assertEquals("You've got rice.", flora.ui.value.floraLine)

        flora.send("remove rice from the pantry")
        assertEquals("Took rice off your pantry list.", flora.ui.value.floraLine)
        assertEquals(emptyList<PantryItem>(), store.list())
    }
}
