package online.telderia.floravivo.byok

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.WeakHashMap

/**
 * BYOK keys and model choices, kept in encrypted preferences (AndroidX
 * security-crypto).
 *
 * Values whose commit failed are kept in memory per preferences file, take
 * precedence over what the file holds, and are committed again on later
 * reads and writes.
 */
class BrainConfigStore(context: Context) {

    /**
     * With prefs null, reads return their defaults and credential saves report false.
     */
    private val prefs: SharedPreferences? = try {
        val key = MasterKey.Builder(context.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context.applicationContext,
            FILE,
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (_: Exception) {
        // Keystore unavailable: reads return their defaults and writes are dropped.
        null
    }

    /**
     * Values whose commit failed, kept for one preferences file until a
     * retry commits them. A null value stands for a removed key.
     */
    private class Unsaved {
        val values = LinkedHashMap<String, String?>()
        var triedAt = 0L
    }

    /**
     * The platform hands out one preferences object per file name in this process, so stores over
     * the same file share one UNSAVED entry. If that lookup fails, a fresh object gives this store
     * an entry of its own. Being a weak key, the entry lasts only while this object is reachable.
     */
    private val fileId: Any = runCatching {
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    }.getOrNull() ?: Any()

    private fun readString(k: String, d: String): String = try {
        val p = prefs ?: return d
        synchronized(CONFIG_WRITE_LOCK) {
            // Reads retry at most once per RETRY_NS; writes force a retry.
            retryLocked(p, forceAfterFailure = false)
            // A value whose commit failed takes precedence over the file.
            val unsaved = UNSAVED[fileId]
            // A pending null marks a removed key, so the caller's default is returned.
            if (unsaved != null && k in unsaved.values) unsaved.values[k] ?: d
            else p.getString(k, d) ?: d
        }
    } catch (_: Exception) {
        d
    }

    private fun put(k: String, v: String) {
        synchronized(CONFIG_WRITE_LOCK) {
            try {
                val p = prefs ?: return
                // The new value supersedes any pending one for the same key.
                UNSAVED[fileId]?.values?.remove(k)
                val e = p.edit()
                restate(p, e)
                // apply() reports no failure, so pending entries restated here stay pending until
                // a commit succeeds.
                e.putString(k, v).apply()
            } catch (_: Exception) {
            }
        }
    }

    /** Writes one setting with a synchronous commit. */
    private fun putNow(k: String, v: String): Boolean {
        return try {
            synchronized(CONFIG_WRITE_LOCK) { writeLocked(mapOf(k to v)) }
        } catch (_: Exception) {
            false
        }
    }

    private fun putCredentialsNow(values: Map<String, String>): Boolean {
        return try {
            synchronized(CONFIG_WRITE_LOCK) {
                val p = prefs ?: return false
                if (!writeLocked(values)) return false
                // Reads the file directly, bypassing pending values, so true means the file itself
                // holds every value.
                values.all { (k, v) -> p.getString(k, null) == v }
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Caller must hold CONFIG_WRITE_LOCK. Returns true only if the file ends up holding exactly
     * [values] and nothing is left pending.
     */
    private fun writeLocked(values: Map<String, String>): Boolean {
        val p = prefs ?: return false
        // Snapshot the last known value of every key before writing.
        val fallback = values.keys.associateWith { k -> current(p, k) }
        // A successful commit also restated every pending value, so nothing is left to retry.
        if (commitLocked(p, values)) {
            UNSAVED.remove(fileId)
            return true
        }

        // After a failed commit only revocations stick. For example, key_x old "abc" and new ""
        // keeps "". Old "abc" and new "def" keeps "abc". A key never set before (old null) stays
        // pending as null, so the retry removes it.
        val stored = values.mapValues { (k, v) -> safeValue(k, fallback[k], v) }.toMutableMap()
        // If the new base URL is not kept, keep the old custom key as well,
        // so base and key stay a matching pair.
        val customKey = keyPref(CloudProvider.CUSTOM)
        // A base that is being emptied is revocable and sticks, so the pair is only restored when
        // the base itself fell back to its old value.
        if ("custom_base" in values && customKey in values &&
            stored["custom_base"] != values["custom_base"]) {
            stored[customKey] = fallback[customKey]
        }

        val unsaved = UNSAVED.getOrPut(fileId) { Unsaved() }
        unsaved.values.putAll(stored)
        retryLocked(p, forceAfterFailure = true)
        // A successful forced retry still reports false when any entry fell back to its old value.
        return UNSAVED[fileId] == null && stored == values
    }

    private fun current(p: SharedPreferences, k: String): String? {
        // A value whose commit failed counts as the current one.
        UNSAVED[fileId]?.let { pending -> if (k in pending.values) return pending.values[k] }
        return runCatching { p.getString(k, null) }.getOrNull()
    }

    /** Every commit restates the whole unsaved map. */
    private fun restate(p: SharedPreferences, e: SharedPreferences.Editor) {
        UNSAVED[fileId]?.values?.forEach { (key, value) ->
            if (value == null) e.remove(key) else e.putString(key, value)
        }
    }

    private fun commitLocked(
        p: SharedPreferences,
        values: Map<String, String>,
    ): Boolean = runCatching {
        val editor = p.edit()
        // Pending values go in first, so a value passed in for the same key overrides them.
        restate(p, editor)
        values.forEach { (key, value) ->
            editor.putString(key, value)
        }
        editor.commit()
    }.getOrDefault(false)

    private fun retryLocked(p: SharedPreferences, forceAfterFailure: Boolean) {
        val unsaved = UNSAVED[fileId] ?: return
        val now = System.nanoTime()
        // triedAt of 0 means never tried. nanoTime is monotonic, so wall-clock changes cannot
        // stall or rush the 5 s throttle.
        if (!forceAfterFailure && unsaved.triedAt != 0L &&
            now - unsaved.triedAt < RETRY_NS) return
        unsaved.triedAt = now
        if (commitLocked(p, emptyMap())) UNSAVED.remove(fileId)
    }

    /**
     * Lock order is STORAGE_LOCK, then CONFIG_WRITE_LOCK; taking them the other way round could
     * deadlock with this path.
     */
    private fun saveChatGptTokens(value: String): Boolean =
        synchronized(ChatGptTokenStore.STORAGE_LOCK) {
            val before = readString(KEY_CHATGPT, "")
            val committed = putCredentialsNow(mapOf(KEY_CHATGPT to value))
            // Bump the revision whenever the stored token changed.
            if (readString(KEY_CHATGPT, "") != before) chatGptRevision += 1
            committed
        }

    // ─── Response depth + ElevenLabs voice (optional) ─────────────────

    /** How the model may reply. */
    var responseMode: ResponseMode
        get() = ResponseMode.fromId(readString(KEY_RESPONSE_MODE, "balanced"))
        set(value) { putNow(KEY_RESPONSE_MODE, value.id) }

    /** Opt-in: false until the user enables ElevenLabs voice. */
    var elevenVoiceEnabled: Boolean
        get() = readString(KEY_ELEVEN_ENABLED, "false") == "true"
        set(value) { putNow(KEY_ELEVEN_ENABLED, value.toString()) }

    fun elevenKey(): String = readString(KEY_ELEVEN_KEY, "").trim()

    fun saveElevenKey(value: String): Boolean {
        val trimmed = value.trim()
        // A blank key is refused and reports false.
        return trimmed.isNotBlank() && putCredentialsNow(mapOf(KEY_ELEVEN_KEY to trimmed))
    }

    fun clearElevenKey(): Boolean = putCredentialsNow(mapOf(
        KEY_ELEVEN_ENABLED to "false",
        KEY_ELEVEN_KEY to "",
    ))

    var elevenVoiceId: String
        get() = readString(KEY_ELEVEN_VOICE, "")
        set(value) { putNow(KEY_ELEVEN_VOICE, value.trim()) }

    var elevenModel: String
        get() = readString(KEY_ELEVEN_MODEL, "eleven_flash_v2_5")
        set(value) {
            // Only the listed ElevenLabs models are accepted.
            if (value in setOf("eleven_flash_v2_5","eleven_multilingual_v2","eleven_v3","eleven_v4")) putNow(KEY_ELEVEN_MODEL, value)
        }

    // ─── Brain mode + OpenRouter keys ─────────────────────────────────

    var brainMode: BrainMode
        get() = BrainMode.fromId(readString(KEY_MODE, "hub"))
        set(value) { put(KEY_MODE, value.id) }

    val chatKey: String
        get() = readString(KEY_OR_CHAT_KEY, "").trim()

    fun hasChatKey(): Boolean = chatKey.isNotBlank()

    /**
     * The key the vision call uses: the separate vision key when vision mode
     * is "separate" and one is set, otherwise the chat key.
     */
    fun effectiveVisionKey(): String {
        val mode = readString(KEY_VISION_MODE, "same")
        val vk = readString(KEY_VISION_KEY, "").trim()
        return if (mode == "separate" && vk.isNotBlank()) vk else chatKey
    }

    /** Chat model (OpenRouter id). */
    var chatModel: String
        get() = readString(KEY_CHAT_MODEL, DEFAULT_CHAT_MODEL).ifBlank { DEFAULT_CHAT_MODEL }
        set(value) { put(KEY_CHAT_MODEL, value.trim()) }

    /** Vision model (OpenRouter id). */
    var visionModel: String
        get() = readString(KEY_VISION_MODEL, DEFAULT_VISION_MODEL).ifBlank { DEFAULT_VISION_MODEL }
        set(value) { put(KEY_VISION_MODEL, value.trim()) }

    /**
     * "same" (the default) = vision uses the chat key; "separate" = vision
     * uses its own key when one is set. Anything else is stored as "same".
     */
    var visionMode: String
        get() = readString(KEY_VISION_MODE, "same")
        set(value) { put(KEY_VISION_MODE, value.takeIf { it == "separate" } ?: "same") }

    /** Which provider runs vision; blank input falls back to "openrouter". */
    var visionProvider: String
        get() = readString(KEY_VISION_PROVIDER, "openrouter")
        set(value) { put(KEY_VISION_PROVIDER, value.trim().ifBlank { "openrouter" }) }

    /** Saves the key and both models in one write; blank entries are skipped. */
    fun saveChatKey(
        key: String,
        chatModelIn: String? = null,
        visionModelIn: String? = null,
    ): Boolean {
        val values = linkedMapOf<String, String>()
        key.trim().takeIf(String::isNotBlank)?.let { values[KEY_OR_CHAT_KEY] = it }
        chatModelIn?.trim()?.takeIf(String::isNotBlank)?.let { values[KEY_CHAT_MODEL] = it }
        visionModelIn?.trim()?.takeIf(String::isNotBlank)?.let { values[KEY_VISION_MODEL] = it }
        // With nothing to save this reports success without touching the file.
        return values.isEmpty() || putCredentialsNow(values)
    }

    /** Optional: a separate vision key. */
    fun saveVisionKey(key: String): Boolean {
        val trimmed = key.trim()
        // A blank key writes nothing and counts as success.
        return trimmed.isBlank() || putCredentialsNow(mapOf(KEY_VISION_KEY to trimmed))
    }

    /** Clears every key, including the ChatGPT sign-in, and returns to hub mode. */
    fun clearKeys(): Boolean = synchronized(ChatGptTokenStore.STORAGE_LOCK) {
        val before = readString(KEY_CHATGPT, "")
        // On a failed commit, safeValue decides which of these entries stay pending. Only emptied
        // credentials and hub mode stick, so the call reports false.
        val values = mutableMapOf(
            KEY_OR_CHAT_KEY to "",
            KEY_VISION_KEY to "",
            KEY_CUSTOM_BASE to "",
            KEY_CHATGPT to "",
            KEY_FIRST to "",
            KEY_MODE to BrainMode.HUB.id,
        )
        // OpenRouter's key is the chat key, already cleared above.
        CloudProvider.ORDER.filter { it != CloudProvider.OPENROUTER }.forEach {
            values[keyPref(it)] = ""
        }
        val stored = putCredentialsNow(values)
        if (readString(KEY_CHATGPT, "") != before) chatGptRevision += 1
        stored
    }

    // ─── Open provider set ────────────────────────────────────────────

    /** The stored key for [p]. OpenRouter keeps its original preference. */
    fun key(p: CloudProvider): String =
        if (p == CloudProvider.OPENROUTER) chatKey
        else readString(keyPref(p), "").trim()

    /** True when [p] has something to send requests with. */
    fun hasKey(p: CloudProvider): Boolean =
        if (p.subscription) chatGptSignedIn()
        else if (p.custom) customBase.isNotBlank()
        else key(p).isNotBlank()

    /** Base URL of the custom server; setting it also clears the custom key. */
    var customBase: String
        get() = readString(KEY_CUSTOM_BASE, "").trim()
        set(value) { saveCustomServer(value, "") }

    /** Persist the custom server's base URL and key in one write. */
    fun saveCustomServer(base: String, key: String): Boolean =
        putCredentialsNow(mapOf(
            KEY_CUSTOM_BASE to base.trim(),
            keyPref(CloudProvider.CUSTOM) to key.trim(),
        ))

    class CustomServerConnection(val base: String, val key: String, val model: String) {
        val endpoint: String
            get() = chatUrl(base)
    }

    /**
     * Holding the lock keeps base, key and model from one consistent state; the nested locks in
     * readString are reentrant.
     */
    internal fun customServerConnection(): CustomServerConnection = synchronized(CONFIG_WRITE_LOCK) {
        CustomServerConnection(
            base = readString(KEY_CUSTOM_BASE, "").trim(),
            key = readString(keyPref(CloudProvider.CUSTOM), "").trim(),
            model = model(CloudProvider.CUSTOM),
        )
    }

    /** [p]'s completions URL — the one a request is actually sent to. */
    fun endpoint(p: CloudProvider): String =
        if (p.custom) chatUrl(customBase) else p.endpoint

    /** Counts sign-ins, sign-outs and account switches; a token refresh through replaceIfCurrent keeps it. */
    val chatGptSessionRevision: Long
        get() = synchronized(ChatGptTokenStore.STORAGE_LOCK) {
            chatGptRevision
        }

    var chatGptTokens: String
        get() = synchronized(ChatGptTokenStore.STORAGE_LOCK) {
            readString(KEY_CHATGPT, "")
        }
        set(value) { saveChatGptTokens(value) }

    fun chatGptSignedIn(): Boolean = chatGptTokens.isNotBlank()

    /** Save [p]'s key (OpenRouter keeps its original preference). */
    fun saveKey(p: CloudProvider, key: String): Boolean {
        val trimmed = key.trim()
        return trimmed.isNotBlank() && putCredentialsNow(mapOf(
            (if (p == CloudProvider.OPENROUTER) KEY_OR_CHAT_KEY else keyPref(p)) to trimmed,
        ))
    }

    /** Remove [p]'s key; returns to hub mode when no provider is left. */
    fun clearKey(p: CloudProvider): Boolean {
        val stored = if (p.subscription) saveChatGptTokens("")
        else if (p.custom) putCredentialsNow(mapOf(KEY_CUSTOM_BASE to "", keyPref(p) to ""))
        else putCredentialsNow(mapOf(
            (if (p == CloudProvider.OPENROUTER) KEY_OR_CHAT_KEY else keyPref(p)) to "",
        ))
        // Hub mode is restored only after a successful write.
        if (stored && !hasAnyKey()) brainMode = BrainMode.HUB
        // For the custom provider, the base URL alone decides hasKey.
        return stored && !hasKey(p)
    }

    /** The model noted for [p], or its default. */
    fun model(p: CloudProvider): String =
        readString(modelPref(p), "").trim().ifBlank { p.defaultModel }

    fun saveModel(p: CloudProvider, model: String) {
        put(modelPref(p), model.trim())
    }

    /** Masked fingerprint of [p]'s key, safe to display. */
    fun maskedKey(p: CloudProvider): String {
        if (p.subscription) return if (chatGptSignedIn()) "signed in" else ""
        // Shows up to 28 characters of the base with its scheme removed.
        if (p.custom) return customBase.removePrefix("https://")
            .removePrefix("http://").take(28)
        val k = key(p)
        // Example: "sk-abcdef" shows as "••••cdef". Keys shorter than 4 characters show nothing.
        return if (k.length < 4) "" else "••••" + k.takeLast(4)
    }

    /** The providers the app can route to at all, the chosen primary first. */
    fun configuredProviders(): List<CloudProvider> {
        val keyed = CloudProvider.OFFERED.filter { hasKey(it) }
        // A primary without a key is ignored, and the order stays that of OFFERED.
        val first = firstProvider ?: return keyed
        return if (first in keyed) listOf(first) + keyed.filter { it != first } else keyed
    }

    /** The user's chosen primary provider, or null. */
    var firstProvider: CloudProvider?
        get() = CloudProvider.fromId(readString(KEY_FIRST, "").ifBlank { null })
        set(value) { putNow(KEY_FIRST, value?.id ?: "") }

    /** The ChatGPT session as a [ChatGptTokenStore]. */
    fun chatGptTokenStore() = object : ChatGptTokenStore {
        override fun load() = chatGptTokens
        override fun save(encoded: String) = saveChatGptTokens(encoded)
        override fun clear() { chatGptTokens = "" }
        override fun sessionRevision() = chatGptSessionRevision
        /**
         * Replaces the tokens only while they still equal [expected]. A blank
         * replacement clears them; a failed write clears them as well.
         */
        override fun replaceIfCurrent(expected: String, replacement: String): Boolean =
            synchronized(ChatGptTokenStore.STORAGE_LOCK) {
                // The compare and the write share STORAGE_LOCK, so no other token write can slip
                // in between.
                if (chatGptTokens != expected) return false
                if (replacement.isBlank()) {
                    saveChatGptTokens("")
                } else if (!putCredentialsNow(mapOf(KEY_CHATGPT to replacement))) {
                    // clear() re-enters STORAGE_LOCK, which is reentrant.
                    clear()
                    false
                } else {
                    true
                }
            }
    }

    /** True if any provider is configured. */
    fun hasAnyKey(): Boolean = configuredProviders().isNotEmpty()

    /** Direct mode is on AND there is someone to call. */
    fun directReady(): Boolean = brainMode == BrainMode.DIRECT && hasAnyKey()

    /** Masked key for display only. */
    fun maskedChatKey(): String = chatKey.let { k ->
        if (k.length < 4) "" else "••••" + k.takeLast(4)
    }

    companion object {
        // Shared by every instance, so stores over the same file serialize their writes.
        private val CONFIG_WRITE_LOCK = Any()
        /**
         * Not thread-safe by itself; every access holds CONFIG_WRITE_LOCK.
         */
        private val UNSAVED = WeakHashMap<Any, Unsaved>()
        private const val RETRY_NS = 5_000_000_000L
        /**
         * Shared by every instance and only touched under ChatGptTokenStore.STORAGE_LOCK.
         */
        private var chatGptRevision = 0L
        private const val FILE = "flora_byok"
        private const val KEY_MODE = "brain_mode"
        private const val KEY_OR_CHAT_KEY = "or_chat_key"
        private const val KEY_CHAT_MODEL = "chat_model"
        private const val KEY_VISION_MODEL = "vision_model"
        private const val KEY_VISION_MODE = "vision_mode"
        private const val KEY_VISION_KEY = "vision_key"
        private const val KEY_VISION_PROVIDER = "vision_provider"
        private const val KEY_CHATGPT = "chatgpt_tokens"
        private const val KEY_FIRST = "first_provider"
        private const val KEY_CUSTOM_BASE = "custom_base"
        private val REVOCABLE = setOf(
            KEY_OR_CHAT_KEY,
            KEY_VISION_KEY,
            KEY_CUSTOM_BASE,
            KEY_CHATGPT,
            KEY_ELEVEN_KEY,
        )
        private const val KEY_KEY_PREFIX = "key_"
        internal fun forgetUnsavedForTests() = synchronized(CONFIG_WRITE_LOCK) { UNSAVED.clear() }

        /**
         * Decides what stays pending after a failed commit: null means "remove the key", as when
         * old is null and the change is not a revocation.
         */
        internal fun safeValue(k: String, old: String?, new: String): String? {
            if (old == new) return new
            // After a failed commit, emptied credentials, a switch back to hub
            // mode and turning ElevenLabs voice off keep the new value; every
            // other change keeps the old one.
            if ((k in REVOCABLE || k.startsWith(KEY_KEY_PREFIX)) && new.isEmpty()) return new
            if (k == KEY_MODE && BrainMode.fromId(new) == BrainMode.HUB) return new
            if (k == KEY_ELEVEN_ENABLED && new != "true") return new
            return old
        }
        /** The exact completions URL to post to. Small + pure, UI can reuse. */
        fun chatUrl(base: String?): String {
            // Blank input yields "", not a URL.
            val b = (base?.trim() ?: "").ifEmpty { return "" }
            val url = when {
                b.startsWith("http://") || b.startsWith("https://") -> b
                else -> "http://$b"
            }.trimEnd('/')
            return if (url.endsWith("/chat/completions")) url else "$url/chat/completions"
        }

        private fun keyPref(p: CloudProvider) = KEY_KEY_PREFIX + p.id
        private fun modelPref(p: CloudProvider) = "model_" + p.id
        private const val KEY_ELEVEN_ENABLED = "eleven_enabled"
        private const val KEY_ELEVEN_KEY = "eleven_key"
        private const val KEY_ELEVEN_VOICE = "eleven_voice"
        private const val KEY_ELEVEN_MODEL = "eleven_model"
        private const val KEY_RESPONSE_MODE = "response_mode"

        const val DEFAULT_CHAT_MODEL = "openai/gpt-4o-mini"
        const val DEFAULT_VISION_MODEL = "openai/gpt-4o-mini"
    }
}
