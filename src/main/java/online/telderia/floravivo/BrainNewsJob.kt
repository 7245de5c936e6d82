/*
 * Refreshes the BrainNews catalog on a single-thread executor and reports completion through
 * jobFinished on the main looper. An epoch counter, bumped on each start, stop and destroy, marks
 * older runs stale.
 */
package online.telderia.floravivo

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.Executors

/** Scheduled catalog discovery, run as a job. */
class BrainNewsJob : JobService() {
    @Volatile
    private var epoch = 0L
    private val executor = Executors.newSingleThreadExecutor()

    override fun onStartJob(params: JobParameters): Boolean {
        // Any later bump makes this token stale, so stillActive turns false and jobFinished is
        // skipped; it is checked again on the main thread because a stop can land after the post.
        val token = ++epoch
        executor.execute {
            val catalog =
                BrainNews(applicationContext).refresh(stillActive = { token == epoch })
            Log.i("FloraModelNews", "catalog job success=${catalog.isSuccess}")
            if (token == epoch) Handler(Looper.getMainLooper()).post {
                if (token == epoch) jobFinished(params, false)
            }
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        epoch++
        return true
    }

    override fun onDestroy() {
        epoch++
        executor.shutdownNow()
        super.onDestroy()
    }
}
