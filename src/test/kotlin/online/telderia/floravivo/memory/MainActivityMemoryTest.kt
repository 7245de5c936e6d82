package online.telderia.floravivo.memory

import kotlinx.coroutines.runBlocking
import online.telderia.floravivo.FloraDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Memory taught by a line typed into MainActivity's message box. */
@RunWith(RobolectricTestRunner::class)
class MainActivityMemoryTest {
    @Test fun taughtFactIsRecalledIntoThePrompt() = runBlocking {
        val flora = FloraDriver.launch()
        flora.send("remember that my favourite colour is green")
        val reply = flora.ui.value.floraLine
        assertTrue(reply, reply.endsWith("Got it \u2014 I'll remember that: my favourite colour is green."))
        // The block a later question recalls into the brain's prompt.
        val store = LocalMemoryStore.get(RuntimeEnvironment.getApplication())
        val block = store.recallBlock("what is my favourite colour?")
        assertTrue(block, block.startsWith("What you remember") && "- my favourite colour is green\n" in block)
        assertEquals("", store.recallBlock("how is the weather"))
    }
}
