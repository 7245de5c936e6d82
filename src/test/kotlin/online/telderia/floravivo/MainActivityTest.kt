package online.telderia.floravivo

import android.app.Notification
import android.content.pm.ActivityInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app from its start: MainActivity's own message box and setup sheet. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NamespacedJobs::class])
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** FloraDriver.launch starts every from-start test from this launch intent. */
    @Test fun androidLaunchesMainActivity() {
        val start = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, start.component!!.className)
        // The assistant's hand-off (FLAG_ACTIVITY_SINGLE_TOP) reaches the open screen through onNewIntent.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, app.packageManager.getActivityInfo(start.component!!, 0).launchMode)
    }

    @Test fun typedQuestionIsAnsweredOnScreen() {
        val flora = FloraDriver.launch()
        flora.send("what is 12 times 7")
        assertEquals("what is 12 times 7", flora.ui.value.userLine)
        assertEquals("84", flora.ui.value.floraLine)
    }

    @Test fun perceptionServiceRunsOnceTheCameraIsAllowed() {
        val flora = FloraDriver.launch()
        flora.tap("Continue") // the camera card explains, then Android asks
        flora.allow() // the camera; then Android asks for notifications
        flora.allow()
        val service = PerceptionService.current()!!
        assertEquals("Flora is here", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        flora.close()
    }

    @Test fun setupPageOpensAndItsFirstControlWorks() {
        val flora = FloraDriver.launch()
        flora.setup("RUNNING")
        flora.tap("Medium")
        assertEquals(PowerMode.MEDIUM, flora.ui.value.powerMode)
    }
}
