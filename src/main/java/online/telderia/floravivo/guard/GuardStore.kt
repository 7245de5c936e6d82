package online.telderia.floravivo.guard

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.WeakHashMap
import org.json.JSONArray

/**
 * Persistent guard state (paired server, device row, device token, owner keys). Stored in
 * EncryptedSharedPreferences: AES256-SIV for keys and AES256-GCM for values, with a master key
 * from the Android Keystore.
 *
 * Every conditional operation re-reads current state inside [synchronized] and changes fields
 * only after matching server, device row and token. Every required field is checked explicitly
 * when reading.
 */
class GuardStore(context: Context) {

    data class State(
        val server: String,
        val device: String,
        val token: String,
        /** Pinned owner identities. An empty list is read back as no state. */
        val ownerKeys: List<String>,
        val pinned: Boolean,
        val orphaned: Boolean,
    ) {
        /**
         * Only server, device and token are compared; owner keys and flags are ignored.
         */
        fun samePairing(other: State?): Boolean = other != null &&
            other.server == server && other.device == device && other.token == token
    }

    val broken: Boolean get() = prefs == null

    private val prefs: SharedPreferences? = open(context)

    fun state(): State? = synchronized(LOCK) { read() }

    /**
     * This is false while a failed write is still pending.
     */
    fun saved(): Boolean = synchronized(LOCK) { prefs != null && UNSAVED[prefs] == null }

    /** Retries a previous failed write without changing caller-visible state. */
    fun flush(): Boolean = synchronized(LOCK) {
        val p = prefs ?: return@synchronized false
        retry(p, force = true)
        // This is true only if nothing remains pending after the retry.
        UNSAVED[p] == null
    }

    fun savePairing(server: String, device: String, token: String, ownerKeyRaw: String): Boolean =
        synchronized(LOCK) {
            // A new pairing starts with one owner key, unpinned and not orphaned.
            commit(State(server, device, token, listOf(ownerKeyRaw), false, false))
        }

    /* Compare-and-set: only applies when the stored pairing and its ownerKeys still match
     * [expected].
     */
    fun pin(expected: State): Boolean = synchronized(LOCK) {
        val s = read() ?: return@synchronized false
        if (!s.samePairing(expected) || s.ownerKeys != expected.ownerKeys) return@synchronized false
        // An already pinned state counts as success without a write.
        s.pinned || commit(s.copy(pinned = true))
    }

    fun setOwnerKeys(expected: State, keys: List<String>): Write = synchronized(LOCK) {
        val s = read()
        // Owner keys change only on a pinned pairing that is not orphaned. Any mismatch reports
        // CHANGED rather than FAILED.
        if (s == null || !s.samePairing(expected) ||
            !s.pinned || s.orphaned || s.ownerKeys != expected.ownerKeys
        ) return@synchronized Write.CHANGED
        if (commit(s.copy(ownerKeys = keys))) Write.DONE
        else Write.FAILED
    }

    fun setOrphaned(expected: State, orphaned: Boolean): Write = synchronized(LOCK) {
        val s = read()
        if (s == null || !s.samePairing(expected)) return@synchronized Write.CHANGED
        if (commit(s.copy(orphaned = orphaned))) Write.DONE else Write.FAILED
    }

    fun clearIf(expected: State): Write = synchronized(LOCK) {
        val s = read()
        if (s == null || !s.samePairing(expected)) return@synchronized Write.CHANGED
        if (commit(null)) Write.DONE else Write.FAILED
    }

    fun clear(): Boolean = synchronized(LOCK) { commit(null) }

    /** Reads and clears the stored state under a single lock. */
    fun takeAndClear(): Pair<State?, Boolean> = synchronized(LOCK) { read() to commit(null) }

    /**
     * CHANGED means the stored state is missing or no longer matches the expected one. FAILED
     * means the write could not be persisted when it was made.
     */
    enum class Write { DONE, CHANGED, FAILED }

    /* Disk state, merged with a write that could not be persisted yet. */
    private fun read(): State? {
        val p = prefs ?: return null
        retry(p, force = false)
        val disk = parse(p)
        val unsaved = UNSAVED[p] ?: return disk
        // Callers see the narrower of the pending and disk states. For example, pending keys [a,
        // b] over disk keys [b, c] read as [b], and a pending clear reads as no state.
        return meet(unsaved.state, disk)
    }

    private fun parse(p: SharedPreferences): State? {
        return runCatching {
            // A malformed owner_keys value falls back to the legacy owner_key. An empty list, a
            // missing field or a value of the wrong type reads as no state.
            State(
                server = p.getString(K_SERVER, null) ?: return null,
                device = p.getString(K_DEVICE, null) ?: return null,
                token = p.getString(K_TOKEN, null) ?: return null,
                ownerKeys = (p.getString(K_OWNER_KEYS, null)?.let(::parseKeys)
                    ?: listOf(p.getString(K_OWNER_KEY_V1, null) ?: return null)).takeIf { it.isNotEmpty() }
                    ?: return null,
                pinned = p.getBoolean(K_PINNED, false),
                orphaned = p.getBoolean(K_ORPHANED, false),
            )
        }.getOrNull()
    }

    private fun commit(target: State?): Boolean {
        val p = prefs ?: return false
        val old = read()
        return if (persist(p, target)) {
            UNSAVED.remove(p)
            true
        } else {
            // On failure the pending state is the meet of the last visible state and the target,
            // so nothing reads as added keys or pinning before it persists. A clear, or a write
            // over an empty or different pairing, leaves the store reading as empty.
            UNSAVED[p] = Unsaved(meet(old, target))
            retry(p, force = true)
            false
        }
    }

    private fun retry(p: SharedPreferences, force: Boolean) {
        val unsaved = UNSAVED[p] ?: return
        val now = System.nanoTime()
        // Without force, a pending write is retried at most once every RETRY_NS. A triedAt of zero
        // means it has never been tried.
        if (!force && unsaved.triedAt != 0L && now - unsaved.triedAt < RETRY_NS) return
        unsaved.triedAt = now
        if (persist(p, unsaved.state)) UNSAVED.remove(p)
    }

    private fun persist(p: SharedPreferences, target: State?): Boolean = runCatching {
        // Editor.clear() is applied before the puts, so each write replaces every key, including
        // the legacy single owner_key.
        p.edit().clear().also { e ->
            target?.let { value ->
                e.putString(K_SERVER, value.server)
                    .putString(K_DEVICE, value.device)
                    .putString(K_TOKEN, value.token)
                    .putString(K_OWNER_KEYS, JSONArray(value.ownerKeys).toString())
                    .putBoolean(K_PINNED, value.pinned)
                    .putBoolean(K_ORPHANED, value.orphaned)
            }
        }.commit()
    }.getOrDefault(false)

    private fun parseKeys(raw: String): List<String>? = runCatching {
        val array = JSONArray(raw)
        List(array.length()) { index -> array.getString(index) }
    }.getOrNull()

    private class Unsaved(val state: State?) {
        var triedAt = 0L
    }

    companion object {
        private const val K_SERVER = "server"
        private const val K_DEVICE = "device"
        private const val K_TOKEN = "token"
        private const val K_OWNER_KEY_V1 = "owner_key"
        private const val K_OWNER_KEYS = "owner_keys"
        private const val K_PINNED = "pinned"
        private const val K_ORPHANED = "orphaned"
        /**
         * This lock is shared by all instances, since they share the one opened preferences object
         * and its pending write.
         */
        private val LOCK = Object()
        private val OPEN_LOCK = Object()
        private val UNSAVED = WeakHashMap<SharedPreferences, Unsaved>()
        /**
         * Five seconds.
         */
        private const val RETRY_NS = 5_000_000_000L

        @Volatile private var opened: SharedPreferences? = null

        private fun open(context: Context): SharedPreferences? {
            opened?.let { return it }
            return synchronized(OPEN_LOCK) {
                opened ?: try {
                val master = MasterKey.Builder(context.applicationContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
                EncryptedSharedPreferences.create(
                    context.applicationContext, "flora_guard", master,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                ).also { opened = it }
            } catch (e: Exception) {
                // A failure is not cached, so a later instance tries to open again while this one
                // stays broken.
                null
            }
            }
        }

        /**
         * Intersects two states of the same pairing: keeps the owner keys of [current] that are
         * also in [old], pinned only if both are pinned, orphaned if either is. Returns null when
         * either is null, the pairings differ or no owner key is shared.
         */
        internal fun meet(old: State?, current: State?): State? {
            if (old == null || current == null || !old.samePairing(current)) return null
            // The keys keep the order of current.
            val keys = current.ownerKeys.filter { it in old.ownerKeys }
            if (keys.isEmpty()) return null
            return State(
                old.server,
                old.device,
                old.token,
                keys,
                old.pinned && current.pinned,
                old.orphaned || current.orphaned,
            )
        }
    }
}
