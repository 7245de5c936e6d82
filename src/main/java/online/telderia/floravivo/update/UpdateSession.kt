/*
 * Runs a single app update at a time: check the feed, then optionally download, verify, prepare
 * and commit an install, publishing each phase as UpdateUi through state. request launches one job
 * on a main-thread scope and moves each FloraUpdate step to Dispatchers.IO. Each step gets
 * callbacks that compare the request's generation with the shared epoch and the store's revision.
 * cancel bumps epoch under lock and cancels the registered OkHttp call, so later callbacks from
 * superseded work throw. Callers receive spoken-style replies through done.
 */
package online.telderia.floravivo.update

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.Call

object UpdateSession {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later requests can still
     * launch here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val lock = Any()
    private val mutable = MutableStateFlow<UpdateUi>(UpdateUi.Idle)
    internal val state: StateFlow<UpdateUi> = mutable.asStateFlow()

    /** Bumped on every request and cancel so stale work can tell it was superseded. */
    private var epoch: Long = 0
    /**
     * Set only through requestOwn under lock, so cancel can abort whichever HTTP request is
     * currently in flight.
     */
    private var call: Call? = null
    private var job: Job? = null

    /** The active update feed, or empty when the saved feed is broken. */
    fun feedFor(context: Context): String {
        val store = PrivateUpdateStore(context)
        // An empty feed makes ready return false, which request reports as updates not being set
        // up.
        if (store.broken) return ""
        return store.feed ?: "https://updates.example/flora/latest.json"
    }

    fun ready(context: Context): Boolean {
        val feed = feedFor(context)
        // Passes both the resolved feed and the saved one, which is null when the default feed is
        // in use.
        return feed.isNotBlank() &&
            UpdateOrigin.feedAllowed(context.packageName, feed, PrivateUpdateStore(context).feed)
    }

    /** Recovers saved install state unless a check or download is still running. */
    fun recover(context: Context) {
        // Skipped while a job is active so saved install state cannot overwrite Checking or
        // Downloading.
        if (job?.isCompleted == false) return
        FloraUpdate.recoverInstallState(context)
        mutable.value = resumeUpdateUi(mutable.value)
    }

    fun cancel() {
        // The epoch bump happens under the same lock requestOwn uses, so a call registered after
        // this point fails its check instead of escaping cancellation.
        synchronized(lock) { epoch++; call?.cancel(); call = null }
        job?.cancel()
        // Only in-progress states turn into Failed. Installing counts only while the job runs and
        // Android does not yet hold the installer session, because after that handoff "nothing was
        // installed" may be untrue.
        if (
            mutable.value is UpdateUi.Downloading ||
            mutable.value == UpdateUi.Checking ||
            (mutable.value == UpdateUi.Installing && job?.isCompleted == false && !FloraUpdate.installerOutstanding)
        ) {
            mutable.value =
                UpdateUi.Failed("Update cancelled. Nothing was installed.")
        }
    }

    /** Starts a check and download unless one is already running. */
    fun request(context: Context, install: Boolean = false, done: (String) -> Unit = {}) {
        val app = context.applicationContext
        if (job?.isCompleted == false) {
            done("I'm already checking or downloading an update. Stop cancels the download.")
            return
        }
        // Recovery runs first so that installerOutstanding and the published state reflect any
        // saved install before the next check.
        recover(app)
        if (FloraUpdate.installerOutstanding) {
            done("Android already has my update. Say continue your update, or continue from Help.")
            return
        }
        if (!ready(app)) {
            mutable.value = UpdateUi.Failed(
                "Updates aren't set up on this device. Open Help to fix the private update feed.",
                false,
            )
            done("Updates aren't set up on this device. Open Help to fix the private update feed.")
            return
        }
        val store = PrivateUpdateStore(app)
        val source = feedFor(app)
        val sourceRevision = store.revision
        // Example: with epoch 4 this request owns generation 5. A later cancel makes epoch 6, and
        // every requestValid from this job then throws.
        val generation = synchronized(lock) { ++epoch }
        mutable.value = UpdateUi.Checking
        job = scope.launch {
            var stage = UpdateDiagnostics.Stage.CHECK
            try {
                val check = withContext(Dispatchers.IO) {
                    FloraUpdate.check(
                        app,
                        source,
                        { call -> requestOwn(generation, store, sourceRevision, call) },
                        { requestValid(generation, store, sourceRevision) },
                    )
                }
                // Each branch that does not continue to the download either returns or throws.
                // Only Available with install set reaches the code below.
                when (check) {
                    is FloraUpdate.Check.UpToDate -> {
                        mutable.value = UpdateUi.UpToDate(check.name)
                        done("I'm up to date: Flora ${check.name} is the newest version.")
                        return@launch
                    }
                    // Thrown on so the catch below reports it like any other failure.
                    is FloraUpdate.Check.Failed -> throw check.error
                    is FloraUpdate.Check.Available -> if (!install) {
                        mutable.value = UpdateUi.Available(check.release)
                        done("Flora ${check.release.versionName} is available. Say update yourself to install it.")
                        return@launch
                    }
                }
                stage = UpdateDiagnostics.Stage.DOWNLOAD_VERIFY
                val release = (check as FloraUpdate.Check.Available).release
                mutable.value = UpdateUi.Downloading(0)
                var apk: File? = null
                withContext(Dispatchers.IO) {
                    apk = FloraUpdate.download(
                        app,
                        release,
                        { percent ->
                            scope.launch {
                                synchronized(lock) {
                                    if (
                                        epoch == generation &&
                                        mutable.value is UpdateUi.Downloading
                                    ) {
                                        mutable.value = UpdateUi.Downloading(percent)
                                    }
                                }
                            }
                        },
                        { call -> requestOwn(generation, store, sourceRevision, call) },
                        { requestValid(generation, store, sourceRevision) },
                    )
                }
                stage = UpdateDiagnostics.Stage.PREPARE_INSTALL
                mutable.value = UpdateUi.Installing
                var prepared: Int? = null
                withContext(Dispatchers.IO) {
                    prepared = FloraUpdate.prepareInstall(
                        app,
                        apk!!,
                    ) {
                        // Lets job cancellation stop preparation at each callback, in addition to
                        // the epoch and revision checks.
                        ensureActive()
                        requestValid(generation, store, sourceRevision)
                    }
                }
                stage = UpdateDiagnostics.Stage.COMMIT_INSTALL
                withContext(Dispatchers.IO) { FloraUpdate.commitInstall(app, prepared!!) }
                done("Android's installer will ask you to confirm my update.")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Logs only the stage and category, so the exception's message is not written to
                // the log.
                Log.w("FloraUpdate", "stage=$stage failure=${UpdateDiagnostics.category(e)}")
                mutable.value = UpdateUi.Failed(UpdateDiagnostics.message(e))
                done(UpdateDiagnostics.message(e))
            }
        }
    }

    private fun requestValid(
        generation: Long,
        store: PrivateUpdateStore,
        sourceRevision: Long,
    ) {
        synchronized(lock) {
            // A mismatch means cancel or a newer request ran after this one started.
            if (epoch != generation) {
                throw CancellationException("Update superseded")
            }
            // The saved feed was edited mid-flow. Throwing IllegalStateException surfaces this as
            // an ordinary Failed result.
            if (store.revision != sourceRevision) {
                throw IllegalStateException("Update feed changed")
            }
        }
    }

    private fun requestOwn(
        generation: Long,
        store: PrivateUpdateStore,
        sourceRevision: Long,
        requestCall: Call,
    ) {
        // The check and the registration happen under one lock acquisition, and the nested lock in
        // requestValid re-enters it. cancel therefore sees either no call or this call, never a
        // stale gap.
        synchronized(lock) {
            requestValid(generation, store, sourceRevision)
            call = requestCall
        }
    }
}
