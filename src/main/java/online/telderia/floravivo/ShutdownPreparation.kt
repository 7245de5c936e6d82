/*
 * Works through three stages in a fixed order: message access, then the core service, then
 * scheduled jobs. A `stage` variable records which stage is running. Any failure is thrown as an
 * exception that the one catch block handles. That block turns the failure into a user message
 * chosen by the stage it stopped in.
 */
package online.telderia.floravivo

import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.service.notification.NotificationListenerService
import android.util.Log

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

import online.telderia.floravivo.inbox.FloraInbox

/**
 * Reversible shutdown preparation.
 *
 * Pauses message access, stops the core service and cancels all pending jobs.
 * Returns null once everything is off; otherwise a user-facing reason.
 */
object ShutdownPreparation {
    suspend fun pause(context: Context): String? {
        // The catch block logs this value. While it still reads "message_access", the catch block
        // picks the message-access wording.
        var stage = "message_access"
        return try {
            // Message access is stopped separately, and only where it was enabled.
            if (FloraInbox.enabled(context)) {
                // On Android 14 and later the listener is unbound by component name. Earlier
                // versions need the live listener instance, and a null instance throws, which
                // fails this stage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    NotificationListenerService.requestUnbind(
                        ComponentName(context, FloraInbox::class.java),
                    )
                } else {
                    checkNotNull(FloraInbox.instance).requestUnbind()
                }
            }

            stage = "core"
            context.stopService(Intent(context, PerceptionService::class.java))
            // stopService does not wait for the service to stop. The loop polls every 100 ms for
            // up to 5 seconds, and the check throws if an instance is still current.
            val deadline = SystemClock.elapsedRealtime() + 5_000
            do {
                delay(100)
            } while (PerceptionService.current() != null && SystemClock.elapsedRealtime() < deadline)
            check(PerceptionService.current() == null)

            stage = "jobs"
            val scheduler = checkNotNull(context.getSystemService(JobScheduler::class.java))
            // On Android 14 and later, cancel and the pending check cover every namespace. Any job
            // still pending fails the stage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                scheduler.cancelInAllNamespaces()
                check(
                    scheduler.pendingJobsInAllNamespaces.values.all { it.isEmpty() },
                )
            } else {
                scheduler.cancelAll()
                check(scheduler.allPendingJobs.isEmpty())
            }

            Log.i("FloraShutdown", "prepared core=false pending_jobs=0")
            null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.w(
                "FloraShutdown",
                "preparation_failed stage=$stage type=${error::class.java.simpleName}",
            )
            if (stage == "message_access") {
                "Message access could not be paused. In Setup, Phone control, " +
                    "switch Message access off and on in Android settings, then try again. " +
                    "Flora has not shut down."
            } else {
                "Flora could not finish preparing to shut down. Return to Flora and try again. " +
                    "She has not shut down."
            }
        }
    }
}
