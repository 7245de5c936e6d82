package online.telderia.floravivo

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class ReminderTimerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarmManager = app.getSystemService(AlarmManager::class.java)!!
    private val alarms = shadowOf(alarmManager)
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun fireNext(): String? {
        val alarm = alarms.peekNextScheduledAlarm()!!
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        return notifications.allNotifications.lastOrNull()?.extras?.getCharSequence("android.text")?.toString()
    }

    @Test fun timerAndReminderFireShowAndSpeak() {
        // The phone's own voice: reminders are never read by a network voice unless allowed.
        ShadowTextToSpeech.addVoice(Voice("en-gb-local", Locale.UK, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        val scheduler = ReminderScheduler(app)
        val before = System.currentTimeMillis()
        val timer = scheduler.schedule(TimerIntent.parse("set a timer for five minutes")!!)!!
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertTrue(alarm.triggerAtMs - before in 300_000L..301_000L)
        assertEquals("Your timer is done.", fireNext())
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS) // the phone's speech engine is ready
        assertEquals("Your timer is done.", tts.lastSpokenText)
        assertNull(scheduler.claimForDelivery(timer.id)) // delivered once

        scheduler.schedule(TimerIntent.parse("remind me in an hour to call Sam")!!)!!
        assertEquals("Reminder: call Sam.", fireNext())
    }

    @Test fun bootReArmsPendingReminders() {
        ReminderScheduler(app).schedule(TimerIntent.parse("remind me in an hour to call Sam")!!)!!
        alarms.scheduledAlarms.forEach { alarmManager.cancel(it.operation!!) }
        assertNull(alarms.peekNextScheduledAlarm()) // the reboot dropped the alarm
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(PerceptionService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals("Reminder: call Sam.", fireNext())
    }
}
