package online.telderia.floravivo

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import online.telderia.floravivo.byok.BrainConfigStore
import online.telderia.floravivo.byok.ChatCompletionsClient
import online.telderia.floravivo.byok.CloudProvider
import online.telderia.floravivo.byok.DirectBrain
import online.telderia.floravivo.byok.ModelCatalog

class FloraViewModel(application: Application) : AndroidViewModel(application) {
    private val brainConfig = BrainConfigStore(application)
    private val convLog = ConvLog(application)

    private val directBrain = DirectBrain(
        brain = brainConfig,
        proxy = GoogleTtsProxy.DEFAULT,
        log = { type, data -> convLog.event(type, data) },
        subscription = BuildConfig.HAS_CHATGPT_SUBSCRIPTION,
    )

    private var chatGptSignInJob: Job? = null

    /** Status text per provider id, shown after a successful key test. */
    private val providerStatus = ConcurrentHashMap<String, String>()

    /**
     * Save one provider key, but only after a test call with its model succeeds;
     * a failing key is not saved.
     * [cb] runs on the main thread.
     */
    fun saveAndTestProviderKey(p: CloudProvider, key: String, cb: (Boolean, String) -> Unit) {
        // A custom server is saved through saveCustomServer instead.
        if (p.custom) {
            cb(false, "Use your own server\u2019s address and key form in Setup.")
            return
        }
        // Read before the test starts, so the "old key is kept" wording matches the state when the
        // user pressed save.
        val hadKey = brainConfig.hasKey(p)
        val receipt = beginProviderTest(p)
        val model = brainConfig.model(p)
        viewModelScope.launch {
            if (!providerTestCurrent(p, receipt)) return@launch
            val r = withContext(Dispatchers.IO) {
                directBrain.testKey(p.apiUrl, p.chatPath, key, model)
            }
            ensureActive()
            // Checked again after the network call, because a save, clear or new test may have
            // replaced the receipt while the call ran. A stale result is dropped without calling
            // cb.
            if (!providerTestCurrent(p, receipt)) return@launch
            when (r) {
                is ChatCompletionsClient.Result.Ok -> {
                    if (!saveProviderKey(p, key)) {
                        cb(
                            false,
                            "The key works, but this phone couldn\u2019t store it safely. Try again.",
                        )
                        return@launch
                    }
                    markProviderOk(p)
                    // This must follow saveProviderKey, which sets brainKeyVerified back to false
                    // and forgets the old OK mark.
                    update { it.copy(brainKeyVerified = true) }
                    refreshBrainUi()
                    // If no status was recorded for this provider, the text ends after "Saved. ".
                    cb(true, "Saved. ${providerStatus[p.id] ?: ""}")
                }
                is ChatCompletionsClient.Result.Err -> {
                    val why = friendlyKeyError(p, r.message)
                    cb(
                        false,
                        if (hadKey) "Not saved: $why. Your old key is kept."
                        else "Not saved: $why.",
                    )
                }
            }
        }
    }

    /**
     * Custom server: store its address and key, then test it once.
     */
    fun saveCustomServer(base: String, key: String, cb: (Boolean, String) -> Unit) {
        val p = CloudProvider.CUSTOM
        // An empty chat URL means the address can't be used, so nothing is saved or tested.
        if (BrainConfigStore.chatUrl(base).isEmpty()) {
            cb(false, "Type the address of your server first")
            return
        }
        // Void any test still running for the old server before saving the new one.
        invalidateProviderTest(p)
        // The address and key are stored before any test, so a server that then fails its test
        // stays saved.
        val saved = brainConfig.saveCustomServer(base, key)
        forgetProviderOk(p)
        directBrain.resetConversation()
        refreshBrainUi()
        if (!saved) {
            cb(false, "This phone couldn’t store the server address and key safely. Try again.")
            return
        }
        val receipt = beginProviderTest(p)
        viewModelScope.launch {
            // A null result means this receipt is no longer current, so cb is not called at all.
            val ok = runProviderTest(p, receipt) ?: return@launch
            if (ok) {
                update { it.copy(brainKeyVerified = true) }
            }
            refreshBrainUi()
            cb(ok, providerStatus[p.id] ?: "")
        }
    }

    /**
     * Start a ChatGPT sign-in, cancelling any earlier one first.
     */
    fun startChatGptSignIn(onCode: (String, String) -> Unit, onEnd: (Boolean, String) -> Unit) {
        // This must come before beginProviderTest, because its invalidate would otherwise void the
        // receipt taken for this new sign-in.
        cancelChatGptSignIn()
        val p = CloudProvider.CHATGPT
        val receipt = beginProviderTest(p)
        // Started lazily so chatGptSignInJob is assigned before the body runs; on the main
        // dispatcher an eager launch could run up to its first suspension before the assignment.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            chatGptSignIn(onCode, onEnd, p, receipt)
        }
        chatGptSignInJob = job
        job.start()
    }

    /** Cancel a pending ChatGPT sign-in and void its test. */
    fun cancelChatGptSignIn() {
        invalidateProviderTest(CloudProvider.CHATGPT)
        chatGptSignInJob?.cancel()
        chatGptSignInJob = null
    }

    /** Set which provider answers first and reset the conversation. */
    fun setFirstProvider(p: CloudProvider?) {
        brainConfig.setFirstProvider(p)
        directBrain.resetConversation()
        refreshBrainUi()
    }

    /**
     * Save one provider's key without testing it.
     * @return true if the key is safely stored.
     */
    fun saveProviderKey(p: CloudProvider, key: String): Boolean {
        // Void any test still running for the old key first,
        // so a late answer cannot mark the new key as working.
        invalidateProviderTest(p)
        val saved = brainConfig.saveKey(p, key)
        forgetProviderOk(p)
        directBrain.resetConversation()
        update { it.copy(brainKeyVerified = false) }
        refreshBrainUi()
        return saved
    }

    /** Remove one provider's key. */
    fun clearProviderKey(p: CloudProvider): Boolean {
        invalidateProviderTest(p)
        // Removing the ChatGPT key also ends any sign-in in progress and turns its dictation off.
        if (p == CloudProvider.CHATGPT) {
            cancelChatGptSignIn()
            setChatGptDictation(false)
        }
        val cleared = brainConfig.clearKey(p)
        forgetProviderOk(p)
        update { it.copy(brainKeyVerified = false) }
        refreshBrainUi()
        return cleared
    }

    /**
     * Load the model list of one provider.
     * Errors reach [cb] as short readable reasons, never as the provider's own text.
     */
    fun loadProviderModels(
        p: CloudProvider,
        cb: (List<ModelCatalog.Model>?, String) -> Unit,
    ): Job = viewModelScope.launch {
        val r = withContext(Dispatchers.IO) {
            directBrain.models(p.apiUrl, p.modelsPath)
        }
        val code = r.exceptionOrNull()?.let { error ->
            error.message?.takeIf { it.matches(Regex("HTTP [0-9]{3}|bad catalog|no models|catalog too large|sign in|sign in changed|no key|bad key|no address")) }
                ?: error.javaClass.simpleName
        }.orEmpty()
        // Only the fixed codes or a class name reach the log, never free text from the provider.
        convLog.event(
            "model_catalog",
            "provider=${p.id} success=${r.isSuccess} count=${r.getOrNull()?.size ?: 0} error=$code",
        )
        // This stays empty on success, so a blank message means no error.
        val message = r.exceptionOrNull()?.let { error ->
            when (error.message.orEmpty()) {
                "no key" -> "Add a key first to see ${p.label}’s models"
                "bad key" -> "That key has a character a key can’t contain — copy it again from ${p.label}"
                "no address" -> "Type the address first"
                "catalog too large" -> "${p.label} sent a model list too large to load"
                "sign in" -> "Sign in to ${p.label} to load current models"
                "sign in changed" -> "Sign in to ${p.label} to load current models"
                else -> if (p.subscription &&
                    (error.message.orEmpty().startsWith("HTTP 401") ||
                        error.message.orEmpty().startsWith("HTTP 403"))
                ) {
                    // For a subscription, a refused catalog points at the sign-in, not at a key.
                    "${p.label} couldn’t load models for this sign-in — try signing in again"
                } else when {
                    error.message.orEmpty().startsWith("HTTP 401") ||
                        error.message.orEmpty().startsWith("HTTP 403") ->
                        "${p.label} did not accept the key"
                    // Any other HTTP code is shown as it came, for example "answered HTTP 500".
                    error.message.orEmpty().startsWith("HTTP") ->
                        "${p.label} answered ${error.message.orEmpty()}"
                    else -> "No connection to ${p.label}"
                }
            }
        }.orEmpty()
        // On failure the list is null and the message holds the reason.
        cb(r.getOrNull(), message)
    }

    /** Log the measured screen size in dp. */
    fun recordScreenLayout(widthDp: Int, heightDp: Int) {
        convLog.event("screen_layout", "width_dp=$widthDp height_dp=$heightDp")
    }

}
