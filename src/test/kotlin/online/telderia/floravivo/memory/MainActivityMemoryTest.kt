/*
 * Checks memory through MainActivity: a fact taught by a typed line and recalled into the prompt
 * block, the owner's name told, asked for and saved, and the Memory setup page listing facts and
 * exporting a backup file. The store is the same LocalMemoryStore instance the app uses, so facts
 * the app saves can be read back here and facts added here show on the page. The backup test
 * clears the store and imports the exported file to prove the round trip.
 */
package online.telderia.floravivo.memory

import java.io.File
import kotlinx.coroutines.runBlocking
import online.telderia.floravivo.FloraDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Memory from Flora's start: a fact taught by a typed line; the owner's name; the Memory page listing the facts and exporting a backup. */
@RunWith(RobolectricTestRunner::class)
class MainActivityMemoryTest {
    private val store = LocalMemoryStore.get(RuntimeEnvironment.getApplication())

    @Test fun taughtFactIsRecalledIntoThePrompt() = runBlocking {
        val flora = FloraDriver.launch()
        flora.send("remember that my favourite colour is green")
        val reply = flora.ui.value.floraLine
        // Only the ending is checked, because the text before the confirmation may vary. The saved
        // fact is the clause after "remember that".
        assertTrue(reply, reply.endsWith("Got it \u2014 I'll remember that: my favourite colour is green."))
        // The block a later question recalls into the brain's prompt.
        val block = store.recallBlock("what is my favourite colour?")
        // The block opens with its header and lists each recalled fact on its own "- " line.
        assertTrue(block, block.startsWith("What you remember") && "- my favourite colour is green\n" in block)
        // An unrelated question recalls nothing and yields an empty block.
        assertEquals("", store.recallBlock("how is the weather"))
    }

    /** The owner's name told, asked for and saved in typed sentences that end as sentences do. */
    @Test fun ownerNameToldAskedAndSaved() {
        val flora = FloraDriver.launch()
        flora.send("call me Ann please.")
        // Trailing punctuation and the word "please" are left out of the name taken from the
        // sentence.
        assertEquals("I'll remember your name as Ann.", flora.ui.value.floraLine)
        flora.send("what's my name?")
        assertEquals("Your name is Ann.", flora.ui.value.floraLine)
        flora.send("save my name!")
        assertEquals("Your name is Ann, and it's saved on this device.", flora.ui.value.floraLine)
    }

    @Test fun factsListedAndBackupExported() {
        runBlocking {
            store.remember("The user's favourite colour is green.", importance = 4)
            store.remember("The dog is called Rex.")
        }
        val flora = FloraDriver.launch()
        flora.setup("MEMORY")
        val shown = flora.sheet { "The dog is called Rex." in it }
        // The page's summary counts both facts remembered above.
        assertTrue(shown.toString(), "2 facts" in shown)
        assertTrue(shown.toString(), "The user's favourite colour is green." in shown && "The dog is called Rex." in shown)

        flora.tap("Export a backup")
        // The export line carries the backup's file path after "Saved ", which is read back as
        // JSON below.
        val saved = flora.sheet { texts -> texts.any { it.startsWith("Saved ") } }.single { it.startsWith("Saved ") }
        val backup = File(saved.removePrefix("Saved ")).readText()
        runBlocking {
            store.clear()
            // The two facts import as new into the cleared store. The identity result is null
            // because no owner name was saved in this test.
            assertEquals(LocalMemoryStore.ImportResult(2, 0, 0, null), store.importJson(backup))
            assertEquals(setOf("The user's favourite colour is green.", "The dog is called Rex."), store.all().map { it.text }.toSet())
        }
    }
}
