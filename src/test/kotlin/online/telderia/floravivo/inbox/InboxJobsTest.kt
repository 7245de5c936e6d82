package online.telderia.floravivo.inbox

import android.app.KeyguardManager
import androidx.core.app.NotificationCompat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InboxJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val inbox = Robolectric.setupService(FloraInbox::class.java).also {
        val preview = NotificationCompat.Builder(app, "chats").setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setContentTitle("Sam").setContentText("Lunch at one?").build()
        shadowOf(it).addActiveNotification("org.telegram.messenger", 1, preview)
    }

    private fun readAll(): List<FloraInbox.Result> {
        assertEquals(InboxQuery.Request.ReadAll, InboxQuery.parse("read my messages"))
        return InboxQuery.supportedApps().map { inbox.read(it) }
    }

    @Test fun readsMessagePreviews() {
        val results = readAll()
        assertEquals(listOf(1, 0, 0, 0, 0, 0), results.map { it.count })
        assertEquals(
            "From Telegram's active notification previews: Sam: Lunch at one? This is notification content, not the full chat history.",
            results.first().line,
        )
    }

    @Test fun refusedWhenLocked() {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceLocked(true)
        val results = readAll()
        assertEquals(setOf("locked"), results.map { it.outcome }.toSet())
        assertEquals("Unlock the phone before I read your messages.", results.first().line)
    }
}
