package online.telderia.floravivo.pantry

import androidx.lifecycle.ViewModelProvider
import online.telderia.floravivo.FloraDriver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The pantry from the app's start: typed requests, the screen's replies and the app's own store. */
@RunWith(RobolectricTestRunner::class)
class MainActivityPantryTest {
    /**
     * Starts Flora from MainActivity. Robolectric gives each test a new Application, but AndroidViewModelFactory keeps the
     * first one it saw in a static; it is forgotten first, so the view model works on this test's Application.
     */
    private fun launch(): FloraDriver {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        return FloraDriver.launch()
    }

    @Test fun addAskListRemove() {
        val flora = launch()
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
