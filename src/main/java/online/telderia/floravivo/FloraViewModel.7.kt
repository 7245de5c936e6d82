package online.telderia.floravivo

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import online.telderia.floravivo.byok.BrainConfigStore
import online.telderia.floravivo.byok.BrainMode
import online.telderia.floravivo.byok.ChatCompletionsClient
import online.telderia.floravivo.byok.CloudProvider
import online.telderia.floravivo.byok.DirectBrain
import online.telderia.floravivo.offline.OfflineBrainHub
import java.util.concurrent.ConcurrentHashMap

class FloraViewModel(app: Application) : AndroidViewModel(app) {

    internal val hub = HubClient(app)

    internal val brainConfig = BrainConfigStore(app)
    internal val directBrain = DirectBrain(brainConfig)
    internal val providerStatus = ConcurrentHashMap<String, String>()
    private val providerOk: SharedPreferences =
        app.getSharedPreferences("provider_ok", android.content.Context.MODE_PRIVATE)

    fun refreshPaired() {
        OfflineBrainHub.downloader.isReady
        update { it.copy(
            paired = hub.isPaired(),
            addressMissing = hub.addressMissing(),
            canAsk = hub.isPaired() || brainConfig.directReady(),
        ) }
    }

    /**
     * The first configured provider's id and model, joined with "/". With no provider configured,
     * this is the chat model alone.
     */
    internal fun activeModelId(): String =
        brainConfig.configuredProviders().firstOrNull()?.let { "${it.id}/${brainConfig.model(it)}" }
            ?: brainConfig.chatModel

    internal fun directSourceTag(): String {
        val id = directBrain.lastProvider?.id ?: ""
        update { it.copy(answerSource = id) }
        directBrain.lastProvider?.let { last ->
            val f = providerStatus[last.id]
            // A missing status counts as not yet working.
            val worked = f != null && f.startsWith("Works")
            providerOk.edit().putString(OK_LAST, last.id).apply()
            markProviderOk(last)
            // Only set when the status did not already start with "Works".
            if (!worked) update { it.copy(keyVerified = true) }
            refreshBrainUi()
        }
        // Gives "direct" when there is no last provider, otherwise "direct:" plus its id.
        return if (id.isEmpty()) "direct" else "direct:$id"
    }

    internal fun refreshBrainUi() {
        // A screen read cannot continue once the direct setup is no longer ready.
        if (!brainConfig.directReady()) cancelScreenRead()
        update { it.copy(
            directReady = brainConfig.directReady(),
            directKey = brainConfig.maskedChatKey(),
            hasKey = brainConfig.hasAnyKey(),
            directMode = brainConfig.brainMode == BrainMode.DIRECT,
            directChatModel = brainConfig.chatModel,
            directVisionModel = brainConfig.visionModel,
            providers = providerRows(),
            canAsk = hub.isPaired() || brainConfig.directReady(),
        ) }
    }

    fun setBrainMode(direct: Boolean) {
        cancelScreenRead()
        brainConfig.brainMode = if (direct) BrainMode.DIRECT else BrainMode.HUB
        refreshBrainUi()
    }

    fun saveChatKey(key: String, chatModel: String? = null, visionModel: String? = null) {
        // Only the OpenRouter test is invalidated by saving this key.
        invalidateProviderTest(CloudProvider.OPENROUTER)
        brainConfig.saveChatKey(key, chatModel, visionModel)
        update { it.copy(keyVerified = false) }
        refreshBrainUi()
    }

    fun clearChatKey(): Boolean {
        cancelChatGptSignIn()
        CloudProvider.ORDER.forEach { invalidateProviderTest(it) }
        val ok = brainConfig.clearKeys()
        CloudProvider.ORDER.forEach { forgetProviderOk(it) }
        update { it.copy(keyVerified = false) }
        refreshBrainUi()
        // True only if clearing succeeded and no key of any provider remains.
        return ok && !brainConfig.hasAnyKey()
    }

    fun testDirectKey(cb: (Boolean, String) -> Unit) {
        val configured = brainConfig.configuredProviders()
        if (configured.isEmpty()) { cb(false, "Enter a key first"); return }
        // Receipts are taken for every provider before the coroutine starts, not as each test
        // runs.
        val receipts = configured.associateWith { beginProviderTest(it) }
        viewModelScope.launch {
            var okNames = ArrayList<String>()
            var failLabel: String? = null
            for (p in configured) {
                val result = runProviderTest(p, receipts.getValue(p))
                when (result) {
                    true -> okNames += p.label
                    false -> {
                        val status = providerStatus[p.id]
                        // Overwritten on each failure, so the last failing provider's message is
                        // the one reported.
                        failLabel = status.orEmpty().ifEmpty { "${p.label}: key not working" }
                    }
                    null -> Unit
                }
            }
            // Every configured provider must pass. A stale (null) result also makes this false,
            // and with no failure label the message falls back to "Key not working".
            val allOk = okNames.size == configured.size
            refreshBrainUi()
            if (allOk) cb(true, "Works: ${okNames.joinToString(", ")}")
            else cb(false, failLabel ?: "Key not working")
        }
    }

    fun testProvider(p: CloudProvider, cb: (Boolean, String) -> Unit) {
        if (!brainConfig.hasKey(p)) { cb(false, "Enter a key first"); return }
        val receipt = beginProviderTest(p)
        viewModelScope.launch {
            val ok = runProviderTest(p, receipt) ?: return@launch
            if (ok) update { it.copy(keyVerified = true) }
            refreshBrainUi()
            cb(ok, providerStatus[p.id] ?: "")
        }
    }

    internal suspend fun runProviderTest(
        p: CloudProvider,
        receipt: VoiceKeyLoadGate.Receipt,
    ): Boolean? {
        // Returns null when providerTestCurrent rejects the receipt, checked both before and after
        // the network call. Callers then report nothing: testProvider skips its callback, and
        // testDirectKey counts it as neither ok nor failed.
        if (!providerTestCurrent(p, receipt)) return null
        val result = withContext(Dispatchers.IO) { directBrain.testProvider(p) }
        // If the scope was cancelled during the IO call, this throws before any status or
        // preference is written.
        currentCoroutineContext().ensureActive()
        if (!providerTestCurrent(p, receipt)) return null
        val ok = result is ChatCompletionsClient.Result.Ok
        if (ok) {
            markProviderOk(p)
        } else {
            forgetProviderOk(p)
            providerStatus[p.id] = friendlyKeyError(p, (result as ChatCompletionsClient.Result.Err).message)
        }
        return ok
    }

    /**
     * The specific HTTP codes must stay above the bare "HTTP" prefix, which would otherwise catch
     * them. Any unknown message is reported as no connection.
     */
    private fun friendlyKeyError(p: CloudProvider, m: String): String = when {
        m.startsWith("HTTP 401") || m.startsWith("HTTP 403") -> "${p.label} refused this key"
        m.startsWith("HTTP 402") -> "No credit left on this key — add some at ${p.label}"
        m.startsWith("HTTP 404") -> "${p.label} doesn’t offer this model — choose another"
        m.startsWith("HTTP 429") -> "${p.label} is busy — try again in a minute"
        m.startsWith("HTTP") -> "${p.label} couldn’t answer — try again later"
        m == "empty reply" -> "The key works, but the model sent nothing back — choose another model"
        m == "incomplete reply" -> "${p.label} stopped before finishing — try again"
        m == "response too large" -> "${p.label} sent a reply too large to use — try again"
        m == "bad key" -> "That key has a character a key can’t contain — copy it again from ${p.label}"
        m == "signed out" -> "Signed out of ChatGPT — sign in again"
        m == "provider error" -> "ChatGPT couldn’t answer this — try another model"
        m == "blocked" -> "ChatGPT declined this message"
        m == "no model" -> "Choose a model first"
        m == "no address" -> "Type the address of your server first"
        else -> "No connection to ${p.label}"
    }

    companion object {
        private const val OK_LAST = "_last_answer"
    }
}
