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

    @Test fun addAskListRemove() {
        val add = PantryIntent.parse("add rice to my pantry")
        assertEquals(PantryIntent.Request(PantryIntent.Kind.ADD, "rice"), add)
        assertEquals(PantryStore.AddResult.SAVED, store.add(add!!.item))

        val ask = PantryIntent.parse("do I have rice in the pantry")
        assertEquals(PantryIntent.Request(PantryIntent.Kind.QUERY, "rice"), ask)
        assertEquals("rice", Pantry.find(ask!!.item, store.list())?.name)

        assertEquals(PantryIntent.Request(PantryIntent.Kind.LIST, ""), PantryIntent.parse("what's in my pantry?"))
        assertEquals(listOf("rice"), store.list().map { it.name })

        val remove = PantryIntent.parse("remove rice from the pantry")
        assertEquals(PantryIntent.Request(PantryIntent.Kind.REMOVE, "rice"), remove)
        assertEquals(PantryStore.RemoveResult.Removed("rice"), store.remove(remove!!.item))
        assertEquals(emptyList<PantryItem>(), store.list())
    }

    @Test fun spokenFormsOfOneItemMatch() {
        store.add("tomatoes")
        store.add("a bag of rice")
        assertEquals("tomatoes", Pantry.find("tomato", store.list())?.name)
        assertEquals("a bag of rice", Pantry.find("rice", store.list())?.name)
        assertEquals(PantryStore.RemoveResult.Unclear(listOf("a bag of rice")), store.remove("rice"))
        assertNull(Pantry.find("pasta", store.list()))
    }

    @Test fun otherWordsAreNotPantryRequests() {
        assertNull(PantryIntent.parse("add lunch with Sam on Friday at one"))
        assertEquals(PantryIntent.Request(PantryIntent.Kind.ADD, "olive oil"), PantryIntent.parse("Please  add olive oil\tto the Pantry, thanks"))
    }
}
