/*
 * Checks that a reminder outlives a dropped alarm: BootReceiver, on BOOT_COMPLETED, starts
 * PerceptionService and arms the reminder again, so firing the next alarm posts its notice.
 */
package online.telderia.floravivo

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderTimerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarmManager = app.getSystemService(AlarmManager::class.java)!!
    private val alarms = shadowOf(alarmManager)
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Fires the earliest scheduled alarm (failing if none is set), runs the main looper so its
     * work finishes, and returns the last notification's text extra, or null.
     */
    private fun fireNext(): String? {
        val alarm = alarms.peekNextScheduledAlarm()!!
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        return notifications.allNotifications.lastOrNull()?.extras?.getCharSequence("android.text")?.toString()
    }

    @Test fun bootReArmsPendingReminders() {
        ReminderScheduler(app).schedule(TimerIntent.parse("remind me in an hour to call Sam")!!)!!
        alarms.scheduledAlarms.forEach { alarmManager.cancel(it.operation!!) }
        assertNull(alarms.peekNextScheduledAlarm()) // the reboot dropped the alarm
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // The next started service recorded for the application must be PerceptionService, matched
        // by its class name.
        assertEquals(PerceptionService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals("Reminder: call Sam.", fireNext())
    }
}
