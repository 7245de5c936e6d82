/*
 * Turns the notifications currently showing for one chat app into a short text answer, using a
 * notification listener service. When the system connects the listener, it publishes itself in the
 * companion's `instance` field so callers can reach `read`. `read` refuses while the device is
 * locked. Otherwise it keeps the app's non-summary notifications, builds text from messaging-style
 * messages or the text extras, and passes the resulting entries to `InboxPreview`. `enabled` and
 * `openSettings` let callers check for, and ask the user for, listener access.
 */
package online.telderia.floravivo.inbox

import android.app.KeyguardManager
import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.util.Log
import androidx.core.app.NotificationCompat

/** Reads only messages already delivered to the notification center. */
class FloraInbox : NotificationListenerService() {

    /**
     * `line` is the answer text, `count` is how many entries were read, and `outcome` is one of
     * "locked", "read", "latest_sender" or "unavailable".
     */
    data class Result(val line: String, val count: Int, val outcome: String)

    override fun onListenerConnected() {
        instance = this
        Log.i("FloraInbox", "connected")
    }

    override fun onListenerDisconnected() {
        // The identity check stops an older listener object that disconnects from clearing a newer
        // one that has already connected.
        if (instance === this) instance = null
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    fun read(app: InboxQuery.App, latestSender: Boolean = false): Result {
        val keyguard = getSystemService(KeyguardManager::class.java)
        // A null KeyguardManager also counts as locked, because the test passes only when
        // `isDeviceLocked` is exactly false.
        if (keyguard?.isDeviceLocked != false) {
            return Result(
                "Unlock the phone before I read your messages.", 0, "locked",
            )
        }
        // Any exception while collecting or formatting entries gives an "unavailable" result with
        // count 0 instead of propagating.
        return try {
            val entries = activeNotifications.orEmpty()
                .filter { it.packageName in app.packages }
                .filter { it.notification.flags and Notification.FLAG_GROUP_SUMMARY == 0 }
                .map { row ->
                    val n = row.notification
                    val extras = n.extras
                    val styleMessages = NotificationCompat.MessagingStyle
                        .extractMessagingStyleFromNotification(n)
                        ?.messages
                    // Only the last three messages become text, for example messages 3 to 5 of
                    // five. Messages with a null or blank body are skipped, and a non-blank sender
                    // name is added as a "Sender: " prefix.
                    val messages = styleMessages
                        ?.takeLast(3)
                        ?.mapNotNull { message ->
                            val body = message.text?.toString()?.takeIf { it.isNotBlank() }
                            val sender = message.person?.name?.toString().orEmpty()
                            when {
                                body == null -> null
                                sender.isNotBlank() -> "$sender: $body"
                                else -> body
                            }
                        }
                        .orEmpty()
                    // When no message text is available, the fallback order is text lines joined
                    // with "; ", then big text, then plain text, then an empty string.
                    val text = when {
                        messages.isNotEmpty() -> messages.joinToString("; ")
                        else -> extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
                            ?.joinToString("; ")
                            ?: extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()
                            ?: extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
                            .orEmpty()
                    }
                    InboxPreview.Entry(
                        row.key, row.postTime,
                        extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty(),
                        text,
                        styleMessages.orEmpty().map {
                            InboxPreview.Message(it.timestamp, it.person?.name?.toString().orEmpty())
                        },
                    )
                }
            val message = when {
                latestSender -> InboxPreview.latestSender(app.label, entries)
                else -> InboxPreview.summary(app.label, entries)
            }
            Result(message, entries.size, if (latestSender) "latest_sender" else "read")
        } catch (_: Exception) {
            Result(
                "I couldn't read notification previews right now. Check message access in Setup, Phone control.",
                0, "unavailable",
            )
        }
    }

    companion object {
        /**
         * Volatile makes the value set by the service's callbacks visible to other threads that
         * read `instance`.
         */
        @Volatile
        var instance: FloraInbox? = null
            private set

        fun enabled(context: Context): Boolean {
            val target = ComponentName(context, FloraInbox::class.java)
            // This secure setting holds colon-separated component names; a missing value becomes
            // empty and matches nothing.
            val listed = Settings.Secure.getString(
                context.contentResolver, "enabled_notification_listeners",
            ).orEmpty()
            // `unflattenFromString` returns null for a malformed part, and null never equals
            // `target`.
            return listed.split(':').any {
                ComponentName.unflattenFromString(it) == target
            }
        }

        /**
         * Returns false if `startActivity` throws, for example when no activity handles the
         * intent. NEW_TASK is needed when `context` is not an Activity.
         */
        fun openSettings(context: Context): Boolean =
            runCatching {
                context.startActivity(
                    Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
                )
                true
            }.getOrDefault(false)
    }
}
