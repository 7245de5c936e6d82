package online.telderia.floravivo.memory

import android.os.Looper
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import online.telderia.floravivo.FloraDriver
import online.telderia.floravivo.FromStart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Memory setup page from Flora's start: her facts listed, and a backup exported. */
@RunWith(RobolectricTestRunner::class)
class MainActivityMemoryTest {
    private val store = LocalMemoryStore.get(RuntimeEnvironment.getApplication())
    private lateinit var flora: FloraDriver

    @Before fun begin() = FromStart.begin()

    @After fun end() = FromStart.end(flora)

    /** The setup sheet's texts once [done] holds for them (the page reads the store off the main thread). */
    private fun sheet(done: (List<String>) -> Boolean): List<String> {
        val until = System.currentTimeMillis() + 10_000
        while (true) {
            val texts = with(flora) { tagged("setup-sheet")!!.all().flatMap { texts(it) } }
            if (done(texts) || System.currentTimeMillis() > until) return texts
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    @Test fun factsListedAndBackupExported() {
        runBlocking {
            store.remember("The user's favourite colour is green.", importance = 4)
            store.remember("The dog is called Rex.")
        }
        flora = FloraDriver.launch()
        flora.setup("MEMORY")
        val shown = sheet { "The dog is called Rex." in it }
        assertTrue(shown.toString(), "2 facts" in shown)
        assertTrue(shown.toString(), "The user's favourite colour is green." in shown && "The dog is called Rex." in shown)

        flora.tap("Export a backup")
        val saved = sheet { texts -> texts.any { it.startsWith("Saved ") } }.single { it.startsWith("Saved ") }
        val backup = File(saved.removePrefix("Saved ")).readText()
        runBlocking {
            store.clear()
            assertEquals(LocalMemoryStore.ImportResult(2, 0, 0, null), store.importJson(backup))
            assertEquals(setOf("The user's favourite colour is green.", "The dog is called Rex."), store.all().map { it.text }.toSet())
        }
    }
}
