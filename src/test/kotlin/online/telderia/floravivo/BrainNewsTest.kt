/*
 * Tests BrainNews in three parts: its periodic job follows the enabled flag, the model catalogue
 * is parsed into free or priced text offers, and a news line is built by comparing two offer
 * lists. The last test checks that a failed refresh leaves the stored state alone. The scheduling
 * test reads the pending job straight from the app's JobScheduler, so it checks what Android
 * actually holds.
 */
package online.telderia.floravivo

import android.app.job.JobScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import online.telderia.floravivo.byok.throughClosedLoopback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BrainNewsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val scheduler = app.getSystemService(JobScheduler::class.java)!!

    /**
     * Builds one catalogue entry as JSON text. Input modalities default to text only, and extra is
     * spliced inside the pricing object, so a charge such as a request price sits beside the token
     * prices.
     */
    private fun row(id: String, prompt: String, completion: String, inputs: String = "\"text\"", extra: String = "") =
        """{"id":"$id","architecture":{"input_modalities":[$inputs],"output_modalities":["text"]},
            "pricing":{"prompt":"$prompt","completion":"$completion"$extra}}"""

    /**
     * Five entries, of which parse keeps three. The entry with a per-request charge and the entry
     * with image-only output are both left out, as the id list below shows.
     */
    private val catalogue = """{"data":[
        ${row("a/free-chat", "0", "0")},
        ${row("b/free-eyes", "0", "0", "\"text\",\"image\"")},
        ${row("c/paid", "0.000002", "0.000004")},
        ${row("d/surcharged", "0", "0", extra = ",\"request\":\"0.01\"")},
        {"id":"e/image-out","architecture":{"output_modalities":["image"]},"pricing":{"prompt":"0","completion":"0"}}
    ]}"""

    /**
     * Calling schedule after turning the flag off must remove the job that was already pending,
     * not just skip adding a new one.
     */
    @Test fun jobScheduledOnlyWhileEnabled() {
        BrainNews(app).enabled = true
        BrainNews.schedule(app)
        val job = scheduler.getPendingJob(BrainNews.JOB_ID)
        assertNotNull(job)
        assertEquals(BrainNewsJob::class.java.name, job!!.service.className)
        assertTrue(job.isPeriodic && job.isPersisted)
        BrainNews(app).enabled = false
        BrainNews.schedule(app)
        assertNull(scheduler.getPendingJob(BrainNews.JOB_ID))
    }

    @Test fun newsLineFromACatalogue() {
        val offers = BrainNews.parse(catalogue)
        assertEquals(listOf("a/free-chat", "b/free-eyes", "c/paid"), offers.map { it.id })
        // The last offer's input price is the per-token prompt price scaled to a million tokens:
        // 0.000002 × 1,000,000 = 2.0.
        assertEquals(2.0, offers.last().input, 1e-9)
        val first = BrainNews.changes(emptyList(), offers)
        // Two text models count as zero-priced, because an entry that also takes images still
        // counts as text.
        assertTrue(first, first.contains("2 text models currently have zero token prices"))
        // Zeroes both of c/paid's prices, so the later list has three free models.
        val later = BrainNews.parse(catalogue.replace("\"0.000002\"", "\"0\"").replace("\"0.000004\"", "\"0\""))
        assertTrue(BrainNews.changes(offers, later).startsWith("I have model news: 1 models are newly listed"))
        // Swapping the arguments turns the same model into one that lost its free price.
        assertTrue(BrainNews.changes(later, offers).startsWith("Model news: 1 previously free"))
        // Identical lists give an empty string, which means there is no news to show.
        assertEquals("", BrainNews.changes(offers, offers))
    }

    @Test fun unreachableCatalogueFailsSoftAndKeepsTheCache() {
        // Every connection goes to a closed loopback port, so nothing leaves the machine.
        throughClosedLoopback {
            val news = BrainNews(app).apply { enabled = true }
            val result = news.refresh(force = true)
            assertTrue(result.isFailure)
            // A failed refresh leaves checkedAt at 0, so the next attempt is not put off as if a
            // check had succeeded.
            assertEquals(0L, news.checkedAt)
            assertEquals("", news.pending)
            assertTrue(news.cached().isEmpty())
        }
    }
}
