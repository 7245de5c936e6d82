package online.telderia.floravivo

import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.content.pm.PackageManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlarmManager

/** A turn waits for the user's voice: Talk opened it and nothing has been heard yet. */
fun FloraDriver.hearing() = ui.value.busy && ui.value.status in setOf("Getting ready...", "Listening...")

/** Android's permission screen closes with [result] for each permission [asked] for, returned to the activity as the phone returns it. */
fun FloraDriver.answer(asked: ShadowActivity.PermissionsRequest, result: Int) {
    val screen = shadowOf(activity.application).nextStartedActivity
    shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(asked.requestedPermissions.size) { result }))
}

/** `:deny`: no to the permission Flora last asked for, as a user tapping Don't allow; prints her line and the main screen's note. */
fun FloraDriver.deny() {
    val asked = shadowOf(activity).lastRequestedPermission
    if (asked != null && asked !== answered) {
        answered = asked
        answer(asked, PackageManager.PERMISSION_DENIED)
    }
    settle()
    println("status: ${ui.value.status}")
    println("flora: ${ui.value.floraLine}")
    tagged("note")?.let { println("note: ${texts(it).joinToString(" ")}") }
}

/** `:allow` on Android's exact-alarm page for Flora: exact alarms are allowed, the page closes, and Android tells the app. */
fun FloraDriver.allowExactAlarms() {
    val app = activity.application
    shadowOf(app).nextStartedActivity
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    app.sendBroadcast(Intent(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED).setPackage(app.packageName))
}
