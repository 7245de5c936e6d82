/*
 * Runs "read my messages" through MainActivity while the FloraInbox notification listener holds
 * one active message notification. withInbox creates the service, adds a notification with a title
 * and text under a messaging package, connects the listener, runs the body and destroys the
 * service in finally. One test checks the spoken summary of the preview. The other marks the
 * device locked after launch and expects a refusal instead.
 */
package online.telderia.floravivo.inbox

import android.app.KeyguardManager
import androidx.core.app.NotificationCompat
import online.telderia.floravivo.FloraDriver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Message previews from the app's start, with Flora message previews connected and a Telegram preview showing. */
@RunWith(RobolectricTestRunner::class)
class MainActivityInboxTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun withInbox(block: () -> Unit) {
        val service = Robolectric.buildService(FloraInbox::class.java).create()
        val preview = NotificationCompat.Builder(app, "chats").setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setContentTitle("Sam").setContentText("Lunch at one?").build()
        // Posted under that package with notification id 1. The reply names the app and quotes the
        // title and text as "title: text".
        shadowOf(service.get()).addActiveNotification("org.telegram.messenger", 1, preview)
        // The notification is added before the listener connects, so it is already among the
        // active notifications when the connection happens.
        service.get().onListenerConnected()
        try {
            block()
        } finally {
            service.destroy()
        }
    }

    @Test fun readsMessagePreviews() = withInbox {
        val flora = FloraDriver.launch()
        flora.send("read my messages")
        assertEquals(
            "From Telegram's active notification previews: Sam: Lunch at one? This is notification content, not the full chat history." +
                " For older WhatsApp messages, ask me to search WhatsApp for specific words.",
            flora.ui.value.floraLine,
        )
    }

    @Test fun refusedWhenLocked() = withInbox {
        val flora = FloraDriver.launch()
        // The lock is set after the activity has started, so the refusal comes from a check made
        // when the request arrives.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceLocked(true)
        flora.send("read my messages")
        assertEquals("Unlock the phone before I read your messages.", flora.ui.value.floraLine)
    }
}
