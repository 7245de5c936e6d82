/*
 * Keeps one process-wide on-device model setup: `init` builds the downloader and the local brain
 * once from the application context and loads the saved on/off flag, and the downloader and brain
 * accessors throw until it has run. Download, verify, test and remove each go through
 * `OfflineModelOperations.submit` with a job that returns a message for the user. Verify and
 * remove hand the downloader a callback that releases the loaded engine. `wrap` places the local
 * brain behind `OfflineFallbackBrain`, which reads the stored flag and a connectivity check on
 * each call.
 */
package online.telderia.floravivo.offline

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import online.telderia.floravivo.Edition
import online.telderia.floravivo.byok.Brain

/**
 * Process-wide holder for the on-device brain: it owns the single downloader and the single
 * [LocalLlmBrain], and it stores the user's on/off preference.
 */
object OfflineBrainHub {
    private const val PREFS = "flora_offline_brain"
    private const val KEY_ENABLED = "enabled"

    /**
     * `appContext` is written last in `init`, so it doubles as the "initialised" flag. As a
     * volatile write, it makes the downloader and brain assignments before it visible to any
     * thread that reads it as non-null.
     */
    @Volatile private var appContext: Context? = null
    @Volatile private var loadedDownloader: LocalModelDownloader? = null
    @Volatile private var brain: LocalLlmBrain? = null
    /**
     * Replaced on every `init` call, including repeat ones. The brain and the wrapper call through
     * this field, so they always use the latest logger.
     */
    @Volatile private var logger: (String, String) -> Unit = { _, _ -> }
    private val enabledState = MutableStateFlow(false)
    val enabled: StateFlow<Boolean> = enabledState
    val testResult = MutableStateFlow("")
    private val modelOperations = OfflineModelOperations()
    internal val operations: StateFlow<OfflineModelOperations.State> = modelOperations.state

    /** Must run before anything reads [downloader] or [getBrain]. */
    fun init(context: Context, log: (String, String) -> Unit) {
        // Set before the early return, so a later `init` with a new log callback still takes
        // effect.
        logger = log
        // Double-checked: a cheap unlocked check first, then a recheck under the lock so only one
        // caller builds the objects.
        if (appContext != null) return
        synchronized(this) {
            if (appContext != null) return
            val app = context.applicationContext
            // With nothing saved the flag reads true, so the offline brain starts enabled.
            enabledState.value = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_ENABLED, true)
            val dl = LocalModelDownloader(File(app.filesDir, "offline-brain"))
            loadedDownloader = dl
            // The brain gets lambdas rather than values, so it sees the downloader's current file
            // and readiness at each call. Logging is wrapped in `runCatching` so a throwing logger
            // cannot break the brain.
            brain = LocalLlmBrain(
                context = app,
                modelFile = { dl.modelFile },
                isReady = { dl.isReady() },
                log = { what, detail -> runCatching { logger(what, detail) } }
            )
            appContext = app
        }
    }

    val downloader: LocalModelDownloader
        get() = loadedDownloader ?: error("OfflineBrainHub.init not called")

    fun getBrain(): LocalLlmBrain =
        brain ?: error("OfflineBrainHub.init not called")

    fun isEnabled(): Boolean = enabledState.value

    fun setEnabled(on: Boolean) {
        // Before `init`, the change is dropped entirely: neither the preference nor the state flow
        // is updated.
        val ctx = appContext ?: return
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, on).apply()
        enabledState.value = on
    }

    /** True when we believe the device has internet connectivity (cautious default: true). */
    fun online(): Boolean = runCatching {
        // A missing context or service counts as online, but having no active network counts as
        // offline. Any exception also yields true.
        val ctx = appContext ?: return@runCatching true
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return@runCatching true
        // Both capabilities are required; for example, a network with `INTERNET` but not yet
        // `VALIDATED` gives false.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return@runCatching false
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }.getOrDefault(true)

    fun onMeteredNetwork(): Boolean = runCatching {
        // When the answer is unknown, the network is treated as metered.
        appContext?.getSystemService(ConnectivityManager::class.java)?.isActiveNetworkMetered ?: true
    }.getOrDefault(true)

    /**
     * True only while the active operation is a test.
     */
    val testing: Boolean get() = operations.value.active == OfflineModelOperations.Kind.TEST

    fun startDownload(): Boolean {
        val dl = downloader
        // Each branch maps the resulting `ModelState` to the message returned from the job.
        return modelOperations.submit(OfflineModelOperations.Kind.DOWNLOAD) { isCancelled ->
            when (val result = if (dl.modelFile.isFile) {
                // If a model file already exists, it is verified instead of downloaded again.
                dl.verifyExisting(isCancelled) { getBrain().release() }
            } else {
                dl.download(isCancelled)
            }) {
                is ModelState.Ready -> "Offline brain downloaded and checked."
                is ModelState.Failed -> result.message
                is ModelState.Absent -> "Download cancelled; saved data is kept."
                is ModelState.Unverified ->
                    "Verification stopped; the saved model still needs verification."
                else -> "The download did not finish. Please try again."
            }
        }
    }

    fun cancelDownload(): Boolean {
        // Cancellation is routed through `modelOperations`, which is given `downloader.cancel()`
        // as the action to run.
        return modelOperations.cancelDownload { downloader.cancel() }
    }

    fun verifyExisting(): Boolean {
        // Clears the previous test output before verifying.
        return modelOperations.submit(OfflineModelOperations.Kind.VERIFY) { isCancelled ->
            testResult.value = ""
            when (val result = downloader.verifyExisting(isCancelled) {
                getBrain().release()
            }) {
                is ModelState.Ready ->
                    "The saved offline brain checksum matched. It is ready for this app session."
                is ModelState.Failed -> result.message
                is ModelState.Unverified ->
                    "Verification stopped; the saved model is not ready until verification completes."
                is ModelState.Absent -> "There is no complete saved model to verify."
                else -> "Verification did not finish."
            }
        }
    }

    /**
     * Test the on-device model once: for each backend in the edition, ask it a short prompt and a
     * longer one, and record the measurements in [testResult].
     */
    fun runTest(): Boolean {
        // The cancel flag is ignored, so a test runs to the end once started.
        return modelOperations.submit(OfflineModelOperations.Kind.TEST) { _ ->
            testResult.value = "Loading the model and asking it a few questions… this can take a couple of minutes."
            val lines = mutableListOf<String>()
            val prompts = listOf(
                "short" to "In one short sentence, say hello and tell me one thing you can do without the internet.",
                "long" to "Tell me, in about sixty words, what a quiet morning at the beach feels like."
            )
            // The `finally` block releases the engine even when `measure` throws partway through.
            try {
                // There is one measurement per backend per prompt; with two backends that is four
                // lines.
                for (backend in Edition.current.offlineBrainBackends) {
                    for ((label, prompt) in prompts) {
                        val m = getBrain().measure(prompt, backend)
                        lines += "[$backend/$label] ${m.summary()}"
                        // Rewritten after every measurement so partial results appear while the
                        // test continues.
                        testResult.value = lines.joinToString("\n")
                    }
                }
            } finally {
                // Free the loaded engine after the test.
                getBrain().release()
            }
            "Offline brain test finished; see the measurements below."
        }
    }

    fun deleteModel(): Boolean {
        // Both objects are resolved before submitting, so a missing `init` fails in the caller
        // rather than inside the job.
        val download = downloader
        val loadedBrain = getBrain()
        return modelOperations.submit(OfflineModelOperations.Kind.REMOVE) { _ ->
            if (download.delete { loadedBrain.release() }) {
                "Offline brain removed."
            } else {
                "The offline brain could not be completely removed. Please try again."
            }
        }
    }

    /** Wrap [primary] with the offline fallback for this process's session. */
    fun wrap(primary: Brain): Brain =
        brain?.let {
            // Before `init`, `brain` is null and `primary` is returned unwrapped. `isEnabled` and
            // `online` are passed as references, so each chat reads the current values.
            OfflineFallbackBrain(primary, it, ::isEnabled, ::online) { what, detail ->
                runCatching { logger(what, detail) }
            }
        } ?: primary
}
