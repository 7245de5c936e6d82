package online.telderia.floravivo.camera

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import online.telderia.floravivo.ShowTags

/**
 * Persists the saved camera list in EncryptedSharedPreferences (AES-256-GCM), so camera URLs
 * never sit in plaintext. Thin wrapper around [Cameras].
 */
class CameraStore(private val prefs: SharedPreferences?) {
    /** Production constructor: opens the encrypted store, degrading to unavailable (null) if the
     *  Keystore can't be used — callers then see an empty list instead of crashing. */
    constructor(context: Context) : this(openEncrypted(context))

    enum class AddResult { SAVED, INVALID, BAD_NAME, AMBIGUOUS, FULL, NOT_SAVED }

    fun list(): List<Camera> = try {
        Cameras.fromJson(prefs?.getString(KEY, null))
    } catch (e: Exception) {
        emptyList()
    }

    /** Raw stored JSON plus its strict parse; null when the store can't be read or holds bad data. */
    private fun readForWrite(store: SharedPreferences): Stored? {
        val raw = try {
            store.getString(KEY, null)
        } catch (e: Exception) {
            return null
        }
        val cameras = Cameras.fromJsonStrict(raw) ?: return null
        return Stored(raw, cameras)
    }

    /** Commits [list] and reads it back; on failure restores [before] (or removes the key). */
    private fun save(store: SharedPreferences, list: List<Camera>, before: String?): Boolean {
        var ok = false
        try {
            val json = Cameras.toJson(list)
            try {
                // Success needs commit() to return true and a read-back equal to the JSON just
                // written.
                ok = store.edit().putString(KEY, json).commit() && store.getString(KEY, null) == json
            } catch (e: Exception) {
                // treated as not saved
            }
            // On any failure, write back the exact prior raw value, or remove the key when there
            // was none, so a half-applied write does not linger.
            if (!ok) {
                val editor = store.edit()
                if (before == null) editor.remove(KEY) else editor.putString(KEY, before)
                editor.commit()
            }
        } catch (e: Exception) {
            // best effort; reported as not saved
        }
        return ok
    }

    /** Add or overwrite a camera; true only when it was saved. */
    fun add(name: String, url: String): Boolean = addChecked(name, url) == AddResult.SAVED

    /** Add or overwrite a camera, reporting why it was not saved. */
    fun addChecked(name: String, url: String): AddResult {
        // One lock shared by every instance serializes the read-modify-write, so concurrent adds
        // and removes cannot drop each other's changes.
        synchronized(WRITE_LOCK) {
            val trimmed = name.trim()
            if (trimmed.isEmpty()) return AddResult.INVALID
            // A name made only of camera words, e.g. "Cameras", normalizes to empty and could
            // never be matched.
            if (Cameras.normalize(trimmed).isEmpty()) return AddResult.BAD_NAME
            val safe = ShowTags.safeUrl(url) ?: return AddResult.INVALID
            val store = prefs ?: return AddResult.NOT_SAVED
            // Strict parse: malformed or partly invalid stored data fails the write instead of
            // being replaced by a list derived from it.
            val stored = readForWrite(store) ?: return AddResult.NOT_SAVED
            val current = stored.cameras.toMutableList()
            val targets = Cameras.targets(trimmed, current)
            // Targets with more than one distinct display name cannot be narrowed to one, so
            // nothing changes.
            if (isAmbiguous(targets)) return AddResult.AMBIGUOUS
            // The cap applies only to new names; overwriting an existing camera at 24 still
            // succeeds.
            if (targets.isEmpty() && current.size >= Cameras.MAX_CAMERAS) return AddResult.FULL
            // Exact-name twins or normalized matches are all replaced by one entry, e.g. adding
            // "porch" replaces a saved "Porch" with the new spelling.
            current.removeAll { it in targets }
            current.add(Camera(trimmed, safe))
            return if (save(store, current, stored.raw)) AddResult.SAVED else AddResult.NOT_SAVED
        }
    }

    /**
     * Remove the camera(s) [name] targets. True when nothing matched or the removal was saved;
     * false when the name is ambiguous or the store can't be read or written.
     */
    fun remove(name: String): Boolean {
        synchronized(WRITE_LOCK) {
            val store = prefs ?: return false
            val stored = readForWrite(store) ?: return false
            val current = stored.cameras.toMutableList()
            val targets = Cameras.targets(name, current)
            // Nothing to remove counts as success.
            if (targets.isEmpty()) return true
            if (isAmbiguous(targets)) return false
            current.removeAll { it in targets }
            return save(store, current, stored.raw)
        }
    }

    /** Resolve a spoken/typed request to a saved camera ("administration" → Administration Cam). */
    fun resolve(name: String): Camera? = Cameras.match(name, list())

    private class Stored(val raw: String?, val cameras: List<Camera>)

    private companion object {
        const val KEY = "cameras_json"

        val WRITE_LOCK = Any()

        /** Targets spanning more than one distinct display name are ambiguous. */
        fun isAmbiguous(targets: List<Camera>): Boolean =
            targets.map { it.name.trim() }.distinct().size > 1

        fun openEncrypted(context: Context): SharedPreferences? {
            return try {
                val masterKey = MasterKey.Builder(context.applicationContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                EncryptedSharedPreferences.create(
                    context.applicationContext,
                    "flora_cameras",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
            } catch (e: Exception) {
                // A null store makes list() return empty and every write report NOT_SAVED or
                // false.
                null
            }
        }
    }
}
