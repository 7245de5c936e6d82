/*
 * Turns a fired reminder alarm into a notification and a spoken line. onReceive ignores every
 * other action and claims the reminder by id through ReminderScheduler, so a reminder that is no
 * longer pending stops here. It builds the words once with spokenLine and posts the notification.
 * It then passes a goAsync result to speak, which keeps the broadcast open until the
 * text-to-speech engine finishes, fails or is given no allowed voice. A failed notification is
 * only logged, so speech still runs.
 */
package online.telderia.floravivo

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import androidx.core.app.NotificationCompat

/**
 * Delivers a fired timer or reminder alarm (ReminderScheduler.ACTION_FIRE): the reminder is
 * claimed once, shown as a notification that opens Flora, and spoken with the phone voice.
 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != ReminderScheduler.ACTION_FIRE) return
        val app = context.applicationContext
        // A missing extra reads as -1, and that value goes to claimForDelivery unchanged.
        val id = intent.getIntExtra(ReminderScheduler.EXTRA_ID, -1)
        // A reminder already delivered or cancelled is no longer pending and is not shown again.
        val pending = ReminderScheduler(app).claimForDelivery(id) ?: return
        val line = spokenLine(pending)
        // Only the exception's class name is logged, so the reminder text never reaches the log,
        // and speech follows either way.
        runCatching { show(app, pending.id, line) }
            .onFailure { Log.w(TAG, "reminder notification failed: ${it.javaClass.simpleName}") }
        // goAsync has to be called inside onReceive. The broadcast stays open until speak's finish
        // calls result.finish().
        speak(app, line, goAsync())
    }

    private fun show(app: Context, id: Int, line: String) {
        // With no NotificationManager nothing is shown, but the caller still speaks the line.
        val manager = app.getSystemService(NotificationManager::class.java) ?: return
        // The channel is created only while it does not exist yet, so a later reminder reuses it.
        if (manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, "Flora timers and reminders", NotificationManager.IMPORTANCE_HIGH),
            )
        }
        // NEW_TASK is required to start an activity from a receiver's context. CLEAR_TOP brings an
        // already running MainActivity to the front instead of stacking a copy above it.
        val opener = Intent(app, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val notification = NotificationCompat.Builder(app, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Flora")
            .setContentText(line)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(app, 0, opener, PendingIntent.FLAG_IMMUTABLE))
            .build()
        // The tag carries the reminder id and the numeric id stays 0. Each reminder therefore gets
        // its own notification, and a second post for the same id replaces the first.
        manager.notify("flora-reminder-$id", 0, notification)
    }

    private fun speak(app: Context, line: String, result: PendingResult) {
        var engine: TextToSpeech? = null
        // Four paths can end the broadcast: init failure or a refused voice, onDone, onError, and
        // a failed speak call. Each step is wrapped, so a throw from shutdown still lets
        // result.finish() run.
        val finish = {
            runCatching { engine?.shutdown() }
            runCatching { result.finish() }
        }
        // The init callback reads engine itself. If engine is still null when the callback runs,
        // tts is null and the broadcast ends without speech.
        engine = TextToSpeech(app) { status ->
            val tts = engine
            // The label stays on the phone unless the user allows the online voice.
            if (status != TextToSpeech.SUCCESS || tts == null ||
                !ReminderSpeechPrivacy.prepare(tts, { PersonaStore(app).naturalVoice })
            ) {
                finish()
                return@TextToSpeech
            }
            // The listener is set before speak, so the done or error callback for this utterance
            // cannot be missed.
            tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                override fun onDone(utteranceId: String?) { finish() }
                @Deprecated("deprecated")
                override fun onError(utteranceId: String?) { finish() }
            })
            // When queuing fails no progress callback will come, so finish runs here.
            if (tts.speak(line, TextToSpeech.QUEUE_FLUSH, null, "flora-reminder") != TextToSpeech.SUCCESS) finish()
        }
    }

    internal companion object {
        private const val TAG = "FloraReminder"
        private const val CHANNEL = "flora_reminders"

        /**
         * TIMER always gives "Your timer is done." even with a label. A reminder labelled "call
         * mum" gives "Reminder: call mum.", and a blank or null label gives the generic line.
         */
        fun spokenLine(pending: ReminderScheduler.Pending): String = when {
            pending.kind == TimerIntent.Kind.TIMER -> "Your timer is done."
            pending.label.isNullOrBlank() -> "Here's your reminder."
            else -> "Reminder: ${pending.label}."
        }
    }
}
