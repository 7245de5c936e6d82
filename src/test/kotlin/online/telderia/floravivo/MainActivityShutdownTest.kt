package online.telderia.floravivo

import android.app.job.JobScheduler
import android.content.Intent
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Shutting Flora down from her start: the Shut down Flora setup page. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NamespacedJobs::class])
class MainActivityShutdownTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var flora: FloraDriver

    @After fun end() = flora.close()

    @Test fun shutDownFloraStopsTheServiceCancelsJobsAndOpensSettings() {
        flora = FloraDriver.launch()
        // MainActivity's start of the service is only recorded here: it runs as Android would run it.
        val running = Robolectric.buildService(PerceptionService::class.java, Intent(app, PerceptionService::class.java))
            .create().startCommand(0, 1)
        BrainNews(app).enabled = true
        BrainNews.schedule(app)
        val jobs = app.getSystemService(JobScheduler::class.java)!!
        assertTrue(jobs.allPendingJobs.isNotEmpty())
        flora.setup("SHUTDOWN")
        flora.tap("Shut down")
        // Android ends the service when asked to stop it; the page waits for that (on real time), then goes on.
        assertNotNull(shadowOf(app).nextStoppedService)
        running.destroy()
        val until = System.currentTimeMillis() + 10_000
        while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertNull(PerceptionService.current())
        assertTrue(jobs.allPendingJobs.isEmpty())
        val settings = shadowOf(flora.activity).nextStartedActivity
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
        assertFalse(OwnerStopState.isStopped(app))
        // No problem is shown under the button.
        val sheet = flora.sheet()
        assertEquals(listOf("Back", "Shut down Flora", "Shut down Flora", "Pauses her work, then opens Android's app page to force stop", "Shut down"), sheet)
    }
}
