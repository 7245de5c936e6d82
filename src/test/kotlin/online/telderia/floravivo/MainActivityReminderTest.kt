package online.telderia.floravivo

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.time.Duration
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTextToSpeech

/** Timers, reminders and location reminders typed into MainActivity's message box. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NamespacedJobs::class])
class MainActivityReminderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java))
    private var perception: ServiceController<PerceptionService>? = null

    @After fun end() {
        perception?.takeIf { PerceptionService.current() != null }?.destroy()
    }

    private fun reminderAlarm(): ShadowAlarmManager.ScheduledAlarm = alarms.scheduledAlarms.single {
        shadowOf(it.operation).savedIntent.component?.className == ReminderReceiver::class.java.name
    }

    /** Fires [alarm] into ReminderReceiver and returns the text of the last notification shown. */
    private fun fire(alarm: ShadowAlarmManager.ScheduledAlarm): String? {
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        return notifications.allNotifications.lastOrNull()?.extras?.getCharSequence("android.text")?.toString()
    }

    @Test fun timerAndReminderFireShowAndSpeak() {
        // The phone's own voice: reminders are never read by a network voice unless allowed.
        ShadowTextToSpeech.addVoice(Voice("en-gb-local", Locale.UK, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        val flora = FloraDriver.launch()
        val before = System.currentTimeMillis()
        flora.send("set a timer for five minutes")
        val after = System.currentTimeMillis()
        // Robolectric allows no exact alarms, so the app says it may come late.
        assertTrue(flora.ui.value.floraLine, flora.ui.value.floraLine.startsWith("Okay — timer set for 5 minutes. Android hasn't allowed me exact alarms"))
        val timer = reminderAlarm()
        assertTrue(timer.triggerAtMs in before + 300_000L..after + 300_000L)
        assertEquals("Your timer is done.", fire(timer))
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS) // the phone's speech engine is ready
        assertEquals("Your timer is done.", tts.lastSpokenText)
        val shown = notifications.allNotifications.size
        app.sendBroadcast(shadowOf(timer.operation).savedIntent) // the same alarm again
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(shown, notifications.allNotifications.size) // delivered once

        flora.send("remind me in an hour to call Sam")
        assertTrue(flora.ui.value.floraLine, flora.ui.value.floraLine.startsWith("Okay — I'll remind you in 1 hour to call Sam."))
        assertEquals("Reminder: call Sam.", fire(reminderAlarm()))
    }

    @Test fun alarmsAndRemindersRowOpensAndroidsExactAlarmPage() {
        val flora = FloraDriver.launch()
        flora.setup("RUNNING")
        flora.tap("Alarms and reminders")
        val page = shadowOf(app).peekNextStartedActivity()
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, page.action)
        assertEquals("package:${app.packageName}", page.dataString)
        flora.allow() // Android allows exact alarms
        flora.send("set a timer for 2 minutes")
        assertEquals("Okay — timer set for 2 minutes.", flora.ui.value.floraLine)
    }

    /** A fresh 10 m GPS fix [north] metres north of home. */
    private fun fixAt(north: Double) = locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 51.5 + north / 111_195.0; longitude = -0.12; accuracy = 10f
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos(); time = System.currentTimeMillis()
    })

    /** Moves [north] metres north of home after the monitor's 30 s interval. */
    private fun moveTo(north: Double) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
        fixAt(north)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun saveHomeThenRemindOnArrivalListAndCancel() {
        // With the camera and notifications allowed, the opened app starts its perception service at once.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA,
        )
        locations.setLocationEnabled(true)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val flora = FloraDriver.launch()
        // Android starts the perception service the app asked for.
        val asked = shadowOf(app).nextStartedService
        assertEquals(PerceptionService::class.java.name, asked.component!!.className)
        perception = Robolectric.buildService(PerceptionService::class.java, asked).create().startCommand(0, 1)

        // While Flora waits for a place fix, the phone reports one at home.
        val main = Handler(Looper.getMainLooper())
        val gps = object : Runnable { override fun run() { fixAt(0.0); main.postDelayed(this, 50) } }
        main.post(gps)
        flora.send("save this place as home")
        main.removeCallbacks(gps)
        assertTrue(flora.ui.value.floraLine, flora.ui.value.floraLine.startsWith("Saved this location as home"))

        flora.send("remind me when I get home to water the plants")
        assertTrue(flora.ui.value.floraLine, flora.ui.value.floraLine.startsWith("Location reminder 1 set: water the plants when you arrive at home."))
        flora.send("my location reminders")
        assertEquals("Location reminders: 1: water the plants when you arrive at home", flora.ui.value.floraLine)

        moveTo(3_000.0) // away: the boundary is known as outside
        moveTo(15.0)
        fun arrived() = notifications.allNotifications.filter { it.extras.getCharSequence("android.title")?.toString() == "Arrived at home" }
        // The monitor's store work runs on its own thread: wait for it (at most 5 s).
        for (i in 1..100) if (arrived().isEmpty()) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        val shown = arrived().single()
        assertEquals("water the plants", shown.extras.getCharSequence("android.text")?.toString())
        assertEquals(MainActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)
        flora.send("my location reminders")
        assertEquals("You have no location reminders.", flora.ui.value.floraLine) // delivered, so done

        flora.send("remind me when I leave home to lock the door")
        assertTrue(flora.ui.value.floraLine, flora.ui.value.floraLine.startsWith("Location reminder 2 set: lock the door when you leave home."))
        flora.send("cancel location reminder 2")
        assertEquals("Cancelled location reminder 2.", flora.ui.value.floraLine)
        assertFalse(LocationReminderStore(app).hasPending())
    }
}
