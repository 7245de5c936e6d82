package online.telderia.floravivo.pantry

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * The pantry list, persisted in encrypted SharedPreferences (AES-256-GCM
 * master key). Writes are serialized through a shared lock.
 */
class PantryStore(private val prefs: SharedPreferences?) {

    /** Production: encrypted store. */
    constructor(context: Context) : this(openEncrypted(context))

    /**
     * Current pantry. Any decode/IO failure reads as EMPTY here — acceptable for
     * display only. Writes must NOT use this path; see [add]/[remove], which
     * abort instead of ever saving over a list they could not read.
     */
    fun list(): List<PantryItem> = try {
        // With no store open, null is passed here, the same as an absent key.
        Pantry.fromJson(prefs?.getString(KEY, null))
    } catch (e: Exception) {
        emptyList()
    }

    /** Outcome of a write, so the chat never says "added" when nothing was saved. */
    enum class AddResult { SAVED, INVALID, AMBIGUOUS, FULL, NOT_SAVED }

    /**
     * Keeps the exact stored text beside the decoded items so a failed save can restore those
     * bytes unchanged.
     */
    private class Stored(val raw: String?, val items: List<PantryItem>)

    /**
     * Reads the raw value and its strictly decoded items for a write; null when
     * either fails, so a write never begins from a state it could not read.
     */
    private fun readForWrite(store: SharedPreferences): Stored? {
        val raw = try {
            store.getString(KEY, null)
        } catch (e: Exception) {
            return null
        }
        /**
         * Strict decode: unparseable text aborts the write instead of reading as empty and then
         * being overwritten.
         */
        val items = Pantry.fromJsonStrict(raw) ?: return null
        return Stored(raw, items)
    }

    /** Write `items` and READ BACK to verify, else undo to `before`; true only on
     *  an exact read-back. Null `before` means the key was absent: undo REMOVES it. */
    private fun save(store: SharedPreferences, items: List<PantryItem>, before: String?): Boolean {
        return try {
            val json = Pantry.toJson(items)
            val ok = try {
                // commit() writes synchronously and reports success; the read-back also catches a
                // commit that reported success but left different text.
                store.edit().putString(KEY, json).commit() && store.getString(KEY, null) == json
            } catch (e: Exception) {
                false
            }
            if (!ok) {
                val undo = store.edit()
                // The undo's own result is ignored; the caller gets false either way.
                if (before == null) undo.remove(KEY) else undo.putString(KEY, before)
                undo.commit()
            }
            ok
        } catch (e: Exception) {
            false
        }
    }

    fun add(name: String, qty: String = ""): AddResult {
        synchronized(WRITE_LOCK) {
            val clean = name.trim()
            // A name must survive both trimming and normalize, so a name that is non-blank but
            // normalizes to nothing is still INVALID.
            if (clean.isEmpty() || Pantry.normalize(clean).isEmpty()) return AddResult.INVALID
            val item = PantryItem(clean, qty.trim())
            // Validation runs before the store check, so a bad name reports INVALID even when no
            // store is open.
            val prefs = this.prefs ?: return AddResult.NOT_SAVED
            val stored = readForWrite(prefs) ?: return AddResult.NOT_SAVED
            // The name matches several existing items: don't guess which one.
            if (Pantry.ambiguous(Pantry.targets(clean, stored.items))) {
                return AddResult.AMBIGUOUS
            }
            val next = Pantry.upsert(stored.items, item)
            // The list is capped, so `next` can omit a NEW item; if the item is
            // absent from `next`, save NOTHING and say FULL.
            if (item !in next) return AddResult.FULL
            return if (save(prefs, next, stored.raw)) AddResult.SAVED else AddResult.NOT_SAVED
        }
    }

    /** Why a remove did or didn't land, so the chat doesn't claim "removed" when
     *  nothing was verified gone. */
    sealed interface RemoveResult {
        /** `name` is the matched item's wording for the confirmation. */
        data class Removed(val name: String) : RemoveResult
        /** No pantry item matches the phrase and none is similar. */
        data object NotFound : RemoveResult
        /** The phrase covers several pantry items, or only similar ones match:
         *  don't delete anything, ask which. */
        data class Unclear(val names: List<String>) : RemoveResult

        /** The list could not be read, or the write could not be verified. */
        data object NotSaved : RemoveResult
    }

    /**
     * Remove an item named by a phrase. Synchronized read-modify-write: a
     * concurrent add can't be wiped, and a write that didn't verify reports
     * [RemoveResult.NotSaved] instead of claiming "removed".
     */
    fun remove(name: String): RemoveResult {
        synchronized(WRITE_LOCK) {
            val prefs = this.prefs ?: return RemoveResult.NotSaved
            val stored = readForWrite(prefs) ?: return RemoveResult.NotSaved
            val targets = Pantry.targets(name, stored.items)
            // One phrase covering several items is ambiguous — ask which, never
            // delete all.
            if (Pantry.ambiguous(targets)) return RemoveResult.Unclear(targets.map { it.name }.distinct())
            // Nothing matches: offer the nearest item names as a "did you mean".
            if (targets.isEmpty()) {
                val near = Pantry.similar(name, stored.items)
                return if (near.isEmpty()) RemoveResult.NotFound else RemoveResult.Unclear(near)
            }
            // Every matched target is dropped, but the confirmation names only the first.
            val remaining = stored.items.filter { it !in targets }
            return if (save(prefs, remaining, stored.raw)) {
                // The matched item's own wording, for the confirmation.
                RemoveResult.Removed(targets.first().name)
            } else {
                RemoveResult.NotSaved
            }
        }
    }

    /**
     * Goes through list(), so an unreadable store reports no match instead of throwing.
     */
    fun find(name: String): PantryItem? = Pantry.find(name, list())

    private companion object {
        const val KEY = "pantry_json"

        /** Serializes pantry add/remove read-modify-write so a concurrent add
         *  vs remove can't lose an update. */
        val WRITE_LOCK = Any()

        /** Encrypted store, or null when it can't be opened. */
        fun openEncrypted(context: Context): SharedPreferences? = try {
            val masterKey = MasterKey.Builder(context.applicationContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                context.applicationContext,
                "flora_pantry",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (e: Exception) {
            // A failure to build the key or open the file leaves prefs null: reads show empty, and
            // writes return NOT_SAVED or NotSaved.
            null
        }
    }
}
