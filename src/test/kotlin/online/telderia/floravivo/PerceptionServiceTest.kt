/*
 * Runs PerceptionService in the background, as a boot start makes it, and checks its foreground
 * notice, the owner's Stop action, the power modes and the body sensors. NamespacedJobs lets
 * Robolectric's job scheduler answer the Android 14 all-namespace calls by folding them into its
 * single job list. start() must fake the key store, pair the hub and add an accelerometer before
 * the service is created, since the service reads them then; end() destroys what is still running
 * and puts back the pairing probe saved when the test instance was built.
 */
package online.telderia.floravivo

import android.Manifest
import android.app.Notification
import android.app.job.JobInfo
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler
import org.robolectric.shadows.ShadowSensor
import online.telderia.floravivo.face.FakeAndroidKeyStore

/** Robolectric's job scheduler, also answering the Android 14 calls across job namespaces. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class NamespacedJobs : ShadowJobScheduler.ShadowJobSchedulerImpl() {
    @Implementation protected fun cancelInAllNamespaces() = cancelAll()
    /**
     * Every pending job is reported under the null (default) namespace, since the shadow keeps
     * just one list.
     */
    @Implementation protected fun getPendingJobsInAllNamespaces(): Map<String?, List<JobInfo>> = mapOf(null to allPendingJobs)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NamespacedJobs::class])
class PerceptionServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sensors = app.getSystemService(SensorManager::class.java)!!
    private lateinit var running: ServiceController<PerceptionService>
    /**
     * Captured at construction, before start() replaces it, so end() can restore the value other
     * tests expect.
     */
    private val pairing = HubGate.pairedProbe

    @Before fun start() {
        FakeAndroidKeyStore.install() // the face store's keys
        HubGate.pairedProbe = { true } // paired with the hub: the owner's Stop is offered
        assertTrue(OwnerStopState.clear(app)) // Flora was opened once since the process began
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        // As BootReceiver starts it: in the background, camera off until Flora is opened.
        running = Robolectric.buildService(PerceptionService::class.java, Intent().putExtra(PerceptionService.EXTRA_BACKGROUND, true))
            .create().startCommand(0, 1)
    }

    @After fun end() {
        // Destroyed only while PerceptionService.current() still reports an instance, so a test
        // that has already ended the service does not end it again.
        PerceptionService.current()?.let { running.destroy() }
        HubGate.pairedProbe = pairing
    }

    /**
     * Read fresh on each call, so after a mode change or a second start it gives the newest
     * notice.
     */
    private fun notice(): Notification = shadowOf(running.get()).lastForegroundNotification

    @Test fun foregroundNoticeWithItsStopAction() {
        assertEquals("Flora is here", notice().extras.getString(Notification.EXTRA_TITLE))
        assertTrue(notice().extras.getString(Notification.EXTRA_TEXT)!!.startsWith("Waiting with her camera off."))
        assertEquals("Stop Flora", notice().actions.single().title)
        // The same controller receives a second start, id 2, carrying the Stop action the notice
        // offers.
        running.withIntent(Intent(app, PerceptionService::class.java).setAction(PerceptionService.ACTION_STOP_OWNER)).startCommand(0, 2)
        assertTrue(shadowOf(running.get()).isStoppedBySelf)
        assertTrue(OwnerStopState.isStopped(app))
        // With the owner's stop recorded, this start must leave no started service behind.
        PerceptionService.start(app, background = true) // a reboot can't undo the owner's Stop
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun powerModesChangeWhatRuns() {
        val service = running.get()
        // Every PowerMode entry is set in turn; each one's notice text, cut at its first semicolon
        // (or whole when there is none), is kept under that mode.
        val notices = PowerMode.entries.associateWith { mode ->
            service.setPowerMode(mode)
            // The mode's name is the failure message; passiveSenses must match whether any sensor
            // listener is registered.
            assertEquals(mode.name, mode.passiveSenses, shadowOf(sensors).listeners.isNotEmpty()) // body senses
            assertEquals(mode, PowerModeStore(app).mode)
            notice().extras.getString(Notification.EXTRA_TEXT)!!.substringBefore(";")
        }
        assertEquals("Waiting with her camera off. Tap to open her and wake her eyes.", notices[PowerMode.MEDIUM])
        assertEquals("Low: camera and body sensors paused", notices[PowerMode.LOW])
        assertEquals("Off: camera and body sensors paused", notices[PowerMode.OFF])
    }

    @Test fun bodySensesComeBackAfterAGuardCapture() {
        val service = running.get()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The capture can be prepared only because the camera was granted on the line above.
        assertTrue(service.prepareGuardCapture(photo = true))
        service.setPowerMode(PowerMode.MEDIUM) // a mode change during the capture pauses the senses
        assertTrue(shadowOf(sensors).listeners.isEmpty())
        // With allowResume false the camera stays paused, yet the body senses paused by the MEDIUM
        // change come back.
        service.finishGuardCapture(allowResume = false)
        assertTrue(shadowOf(sensors).listeners.isNotEmpty())
    }
}
