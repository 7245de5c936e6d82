/*
 * Checks pantry item matching and request parsing on a PantryStore backed by its own shared
 * preferences file.
 */
package online.telderia.floravivo.pantry

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PantryJobsTest {
    private val store = PantryStore(
        RuntimeEnvironment.getApplication().getSharedPreferences("pantry_test", Context.MODE_PRIVATE),
    )

    @Test fun spokenFormsOfOneItemMatch() {
        store.add("tomatoes")
        store.add("a bag of rice")
        // A singular form finds the plural item, and a bare word finds the item inside a longer
        // phrase.
        assertEquals("tomatoes", Pantry.find("tomato", store.list())?.name)
        assertEquals("a bag of rice", Pantry.find("rice", store.list())?.name)
        // Removing by that bare word returns Unclear with the candidate instead of removing it.
        assertEquals(PantryStore.RemoveResult.Unclear(listOf("a bag of rice")), store.remove("rice"))
        assertNull(Pantry.find("pasta", store.list()))
    }

    @Test fun otherWordsAreNotPantryRequests() {
        assertNull(PantryIntent.parse("add lunch with Sam on Friday at one"))
        // Please, thanks, a doubled space, a tab and capitals are all tolerated, while the add
        // above with no pantry word gives null.
        assertEquals(PantryIntent.Request(PantryIntent.Kind.ADD, "olive oil"), PantryIntent.parse("Please  add olive oil\tto the Pantry, thanks"))
    }
}
