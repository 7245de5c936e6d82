package online.telderia.floravivo

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.Voice
import java.io.File
import java.util.Locale
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech

/*
 * More of the phone for the launcher (StartFlora): its speech engine's offline voices, its alarms, its notification shade
 * and Android's document picker. Robolectric records these calls but does not act on them.
 */

/** The phone's speech engine has two offline English voices, so replies kept on the phone are spoken and TALK offers a choice. */
fun installOfflineVoices() = listOf("en-gb-x-gbf-local" to Locale.UK, "en-us-x-iom-local" to Locale.US).forEach { (name, locale) ->
    ShadowTextToSpeech.addVoice(Voice(name, locale, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
}

private val printedNotices = mutableMapOf<String, String>()

/**
 * The phone's clock: each alarm Flora set whose time has passed goes off, then what she posts to the notification shade
 * prints once as `notice: TITLE: TEXT` (again only when re-posted with other text).
 */
fun FloraDriver.tick() {
    val app = activity.application
    val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    alarms.scheduledAlarms.filter {
        it.triggerAtMs <= if (it.type == AlarmManager.RTC_WAKEUP || it.type == AlarmManager.RTC) System.currentTimeMillis() else SystemClock.elapsedRealtime()
    }.forEach { alarms.fireAlarm(it); shadowOf(Looper.getMainLooper()).idle() }
    app.getSystemService(NotificationManager::class.java)!!.activeNotifications.forEach { posted ->
        val extras = posted.notification.extras
        val line = "notice: ${extras.getCharSequence(Notification.EXTRA_TITLE)}: ${extras.getCharSequence(Notification.EXTRA_TEXT)}"
        if (printedNotices.put("${posted.tag}#${posted.id}", line) != line) println(line)
    }
    recogniserReady()
    printOverlays()
}

/** `:pick FILE`: Android's document picker, the last screen Flora opened for a result, answers with FILE; what it shows then prints, with a dialog over it. */
fun FloraDriver.pick(file: String) {
    val asked = shadowOf(activity).peekNextStartedActivityForResult()
    if (asked?.intent?.action != Intent.ACTION_OPEN_DOCUMENT && asked?.intent?.action != Intent.ACTION_GET_CONTENT) return println("  (no document picker is open)")
    shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(file).absoluteFile)))
    // Flora reads it off the main thread, and each step back on the main thread waits for the looper.
    repeat(20) { Thread.sleep(100); settle() }
    println("status: ${ui.value.status}")
    sheet().forEach { println("  $it") }
    printDialog()
}

/** A dialog still up over the screen prints its texts as `dialog:` lines. */
fun FloraDriver.printDialog() {
    val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { root(it) } ?: return
    dialog.semanticsOwner.rootSemanticsNode.all().flatMap { texts(it) }.forEach { println("  dialog: $it") }
}
