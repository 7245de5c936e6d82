package online.telderia.floravivo.face

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.GeneralSecurityException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * On-device memory of faces. One enrolled OWNER (the wearer, shown as "you") plus any number
 * of named PEOPLE. Each entry keeps a small set of exemplar embeddings so recognition survives
 * a change of angle or light, plus their mean.
 *
 * One JSON blob per person, plus an index of person keys, so multi-entry writes are a single
 * apply.
 */
class FaceStore(private val prefs: SharedPreferences) {

    /** Backed by EncryptedSharedPreferences under an Android-Keystore master key. */
    @Throws(IOException::class, GeneralSecurityException::class)
    constructor(context: Context) : this(
        kotlin.run {
            val master = MasterKey.Builder(context.applicationContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                context.applicationContext,
                "flora_face_secure",
                master,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }
    )

    data class Person(
        val key: String,                 // stable id ("owner" is reserved)
        val displayName: String,         // what the people page shows ("you" for the owner)
        val trusted: Boolean,
        /** L2-normalised mean of the shots. */
        val mean: FloatArray,
        /** The most recent enrollment exemplars, at most [MAX_SHOTS]. */
        val shots: List<FloatArray>,
        /** The most recent validated live exemplars, at most [MAX_ADAPTIVE]. */
        val adaptive: List<FloatArray> = emptyList(),
        /**
         * True for records stored without the loop-crop marker (never the owner). A new shot
         * replaces such a record instead of extending it, so two crop families never mix.
         */
        val legacyOrientation: Boolean = false,
    ) {
        val isOwner get() = key == OWNER_KEY

        /** All exemplars: the enrollment shots plus the adaptive ones. */
        val matchVectors: List<FloatArray> get() = shots + adaptive
    }

    fun isOwnerEnrolled(): Boolean = get(OWNER_KEY) != null

    /** Store one owner exemplar; the latest [MAX_SHOTS] are kept. */
    fun addOwnerShot(embedding: FloatArray) = locked {
        addShot(get(OWNER_KEY), OWNER_KEY, OWNER_DISPLAY, trusted = true, embedding)
    }

    fun ownerShotCount(): Int = get(OWNER_KEY)?.shots?.size ?: 0

    /**
     * Store one exemplar for a named person; same-name entries accumulate. A trusted shot makes
     * the person trusted; an untrusted shot is ignored once the person is trusted. Returns
     * false for the owner or an ignored shot.
     */
    fun addPersonShot(name: String, embedding: FloatArray, trusted: Boolean): Boolean {
        val key = keyFor(name)
        // keyFor maps "me" and "owner" (any case or padding) to OWNER_KEY, so these names can
        // never create a second owner record.
        if (key == OWNER_KEY) return false  // the owner is enrolled through addOwnerShot only
        return locked {
            val existing = get(key)
            // An untrusted shot is stored only while the person is new or still untrusted. A
            // trusted shot is always stored.
            if (trusted || existing == null || !existing.trusted) {
                addShot(existing, key, name.trim(), trusted, embedding)
                true
            } else false
        }
    }

    fun isTrustedPerson(name: String): Boolean {
        val key = keyFor(name)
        return key != OWNER_KEY && get(key)?.trusted == true
    }

    /**
     * Store the witnessed shots as trusted ones, which makes the person trusted. Returns false
     * for the owner or when there is nothing witnessed.
     */
    fun promoteToTrusted(name: String, witnessed: List<FloatArray>): Boolean {
        val key = keyFor(name)
        if (key == OWNER_KEY || witnessed.isEmpty()) return false
        locked {
            var person = get(key)
            for (vector in witnessed) {
                addShot(person, key, name.trim(), trusted = true, vector)
                // Without the re-read, every iteration would start from the same original record
                // and only the last vector would survive. The first trusted shot on an untrusted
                // record replaces it; later ones extend it because it is now trusted.
                person = get(key)   // re-read: the store replaces the blob per write
            }
        }
        return true
    }

    /**
     * Continuous-learning loop (owner only): fold one validated live embedding into the
     * bounded adaptive reservoir ([MAX_ADAPTIVE] most-recent), keeping the enrollment
     * exemplars in [Person.shots] untouched.
     */
    fun addOwnerAdaptive(embedding: FloatArray) = locked {
        val owner = get(OWNER_KEY) ?: return@locked
        // With no owner enrolled, the embedding is dropped. Otherwise the reservoir keeps the
        // newest MAX_ADAPTIVE, so an 11th entry evicts the first.
        savePerson(owner.copy(adaptive = (owner.adaptive + embedding).takeLast(MAX_ADAPTIVE)))
    }

    fun ownerAdaptiveCount(): Int = get(OWNER_KEY)?.adaptive?.size ?: 0

    /** The persisted owner accept-threshold, or null when none is stored. */
    fun ownerThreshold(): Float? {
        if (!prefs.contains(KEY_OWNER_THRESHOLD)) return null
        // A stored NaN is reported as "no threshold", just like a missing key.
        val t = prefs.getFloat(KEY_OWNER_THRESHOLD, Float.NaN)
        return if (t.isNaN()) null else t
    }

    fun setOwnerThreshold(value: Float) = locked {
        prefs.edit().putFloat(KEY_OWNER_THRESHOLD, value).apply()
    }

    /** Everyone, owner included, in index order. */
    fun allPeople(): List<Person> = index().mapNotNull { get(it) }

    fun forget(name: String) {
        locked { remove(keyFor(name)) }
    }

    fun count(): Int = index().size

    /** Clears only the owner (with the legacy owner keys and the threshold), leaves the people. */
    fun clearOwner() = locked {
        // index() runs the migration first, so a legacy owner is moved into person format and then
        // removed here.
        val remaining = index().filterNot { it == OWNER_KEY }
        prefs.edit()
            .remove(personPrefKey(OWNER_KEY))
            .putString(KEY_INDEX, JSONArray(remaining).toString())
            .remove(KEY_LEGACY_MEAN).remove(KEY_LEGACY_SHOTS).remove(KEY_OWNER_THRESHOLD)
            .apply()
    }

    /** Removes everything the store knows. */
    fun clearAll() = locked {
        // Each remove() rewrites the index. The index key itself is dropped afterwards along with
        // the legacy and threshold keys.
        index().forEach { remove(it) }
        prefs.edit().remove(KEY_INDEX).remove(KEY_LEGACY_MEAN).remove(KEY_LEGACY_SHOTS)
            .remove(KEY_OWNER_THRESHOLD).apply()
    }

    /** One person in full, or null. */
    fun get(key: String): Person? {
        // Owner reads, and through them isOwnerEnrolled and ownerShotCount, run the legacy
        // migration first.
        if (key == OWNER_KEY) migrateLegacyOwnerIfNeeded()
        val raw = prefs.getString(personPrefKey(key), null) ?: return null
        return try {
            val json = JSONObject(raw)
            val shotArray = json.getJSONArray("shots")
            val shots = decodeShots(shotArray, MAX_SHOTS)
            // A record with no shots is treated as absent rather than producing a Person with no
            // exemplars.
            if (shots.isEmpty()) return null
            val adaptiveArr = json.optJSONArray("adaptive")
            val adaptive = adaptiveArr?.let { decodeShots(it, MAX_ADAPTIVE) } ?: emptyList()
            // The shot array holds more entries than MAX_SHOTS only when written elsewhere.
            // decodeShots has then dropped the oldest, so the stored mean no longer matches the
            // kept shots.
            val trimmed = shotArray.length() > MAX_SHOTS
            Person(
                key = key,
                displayName = json.optString("name", key),
                trusted = json.optBoolean("trusted", false),
                // Heal-on-read: recompute the mean only when stored shots were dropped;
                // otherwise keep the stored (write-time) mean.
                mean = if (trimmed) meanOf(shots) else decode(json.getString("mean")),
                shots = shots,
                adaptive = adaptive,
                // records without the loop-crop marker are legacy; the owner never is
                legacyOrientation = key != OWNER_KEY && json.optString(KEY_CROP) != CROP_LOOP,
            ).also {
                // Rewrite the healed record so it isn't recomputed on every read; skipped if
                // another writer changed the record in the meantime.
                if ((trimmed || adaptiveArr?.length() ?: 0 > MAX_ADAPTIVE)) {
                    locked {
                        // Compare-and-set: the healed record is written only if the stored string
                        // still equals the one parsed above, so a write made by another thread in
                        // between is never overwritten with older data.
                        if (prefs.getString(personPrefKey(key), null) == raw) {
                            writeRecord(it)
                            // the owner's mean changed: recalibrate the stored accept bar
                            // from the kept shots
                            if (it.isOwner && trimmed && ownerThreshold() != null) {
                                // This only replaces a threshold that was already stored; it never
                                // creates one.
                                prefs.edit().putFloat(
                                    KEY_OWNER_THRESHOLD,
                                    ThresholdCalibration.calibrate(shots).threshold,
                                ).apply()
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any malformed JSON or Base64 reads as "no such person". The key can stay in the
            // index, and allPeople() skips it through mapNotNull.
            null
        }
    }

    // ---- internals ----------------------------------------------------------

    private inline fun <T> locked(block: () -> T): T = synchronized(STORE_LOCK) { block() }

    private fun addShot(existingPerson: Person?, key: String, displayName: String, trusted: Boolean, embedding: FloatArray) {
        // A null seed also drops the old adaptive frames, so only an extended record keeps them.
        val seed = when {
            // a trusted accept replaces an untrusted record instead of extending it
            trusted && existingPerson != null && !existingPerson.trusted -> null
            // legacy-orientation records are replaced, never extended
            existingPerson?.legacyOrientation == true -> null
            else -> existingPerson
        }
        // Keeps the newest MAX_SHOTS. With 20 shots stored, adding one drops the oldest and the
        // mean is recomputed over the remaining 20.
        val rolled = ((seed?.shots ?: emptyList()) + listOf(embedding)).takeLast(MAX_SHOTS)
        savePerson(
            Person(
                key = key, displayName = displayName,
                trusted = trusted || (seed?.trusted ?: false),
                mean = meanOf(rolled), shots = rolled,
                adaptive = seed?.adaptive ?: emptyList(),  // re-enrollment keeps the adaptive frames
                legacyOrientation = false,  // a fresh record always carries the loop-crop marker
            )
        )
    }

    private fun savePerson(p: Person) {
        // The key is appended only when absent, so the index never lists a person twice.
        val index = readIndex().let { if (p.key in it) it else it + p.key }
        prefs.edit()
            .putString(personPrefKey(p.key), recordJson(p))
            .putString(KEY_INDEX, JSONArray(index).toString())
            .apply()
    }

    private fun writeRecord(p: Person) {
        prefs.edit().putString(personPrefKey(p.key), recordJson(p)).apply()
    }

    private fun recordJson(p: Person): String {
        val json = JSONObject()
            .put("name", p.displayName)
            .put("trusted", p.trusted)
            .put("mean", encode(p.mean))
            .put("shots", JSONArray().also { arr -> p.shots.forEach { arr.put(encode(it)) } })
        // Every record written through here carries the marker, except one whose legacyOrientation
        // is true.
        if (!p.legacyOrientation) json.put("crop", CROP_LOOP)
        if (p.adaptive.isNotEmpty()) {
            json.put("adaptive", JSONArray().also { arr -> p.adaptive.forEach { arr.put(encode(it)) } })
        }
        return json.toString()
    }

    private fun remove(key: String) {
        val remaining = readIndex().filterNot { it == key }
        prefs.edit()
            .remove(personPrefKey(key))
            .putString(KEY_INDEX, JSONArray(remaining).toString())
            .apply()
    }

    private fun index(): List<String> {
        // Listing the index also migrates, so a legacy owner appears in allPeople() and count().
        migrateLegacyOwnerIfNeeded()
        return readIndex()
    }

    private fun readIndex(): List<String> {
        val raw = prefs.getString(KEY_INDEX, null) ?: return emptyList()
        return try {
            JSONArray(raw).let { arr -> (0 until arr.length()).map { arr.getString(it) } }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** The legacy single-owner format → a person entry, once, on first read. */
    private fun migrateLegacyOwnerIfNeeded() = locked {
        val index = readIndex().let { if (OWNER_KEY in it) it else it + OWNER_KEY }
        // A person-format owner record wins. Legacy blobs still present are left as they are and
        // are not merged in.
        if (prefs.contains(personPrefKey(OWNER_KEY))) {
            // record already in person format — make sure it's indexed; never fold the
            // legacy blobs in on top
            if (OWNER_KEY !in readIndex()) prefs.edit().putString(KEY_INDEX, JSONArray(index).toString()).apply()
            return@locked
        }
        val legacyMean = prefs.getString(KEY_LEGACY_MEAN, null) ?: return@locked
        val (shots, rawCount) = try {
            // A missing legacy shots key reads as an empty array. That yields no shots, so nothing
            // is migrated.
            JSONArray(prefs.getString(KEY_LEGACY_SHOTS, "[]")).let { arr ->
                decodeShots(arr, MAX_SHOTS) to arr.length()
            }
        } catch (e: Exception) {
            // unreadable legacy shots: nothing is migrated and prefs stay untouched
            emptyList<FloatArray>() to 0
        }
        // With no usable shots the legacy keys remain, and migration is tried again on the next
        // read.
        if (shots.isEmpty()) return@locked
        // No crop marker is written here. get() never flags the owner as legacy, so this has no
        // effect on the owner.
        val json = JSONObject()
            .put("name", OWNER_DISPLAY).put("trusted", true)
            // more legacy shots than are kept: recompute the mean from the kept ones, as get() does
            .put("mean", if (rawCount > MAX_SHOTS) encode(meanOf(shots)) else legacyMean)
            .put("shots", JSONArray().also { arr -> shots.forEach { arr.put(encode(it)) } })
        prefs.edit()
            .putString(personPrefKey(OWNER_KEY), json.toString())
            .putString(KEY_INDEX, JSONArray(index).toString())
            .remove(KEY_LEGACY_MEAN).remove(KEY_LEGACY_SHOTS)
            .apply()
    }

    @Throws(JSONException::class)
    private fun decodeShots(arr: JSONArray, limit: Int): List<FloatArray> {
        // This is the index of the first entry kept. With 23 entries and a limit of 20, it is 3,
        // so entries 3..22 are decoded. With 5 entries, it is 0.
        val kept = maxOf(0, arr.length() - limit)
        return (kept until arr.length()).map { decode(arr.getString(it)) }
    }

    companion object {
        /** Rolling exemplar window per person. */
        const val MAX_SHOTS = 20

        /**
         * Continuous-learning reservoir cap: the most-recent validated live windows. Evicts
         * plainly oldest when full.
         */
        const val MAX_ADAPTIVE = 10

        private const val KEY_INDEX = "people_index"
        private const val PREFIX = "person_"
        /** What the people page and the trust UI call the owner. */
        const val OWNER_DISPLAY = "you"

        /** Crop marker of non-legacy records; records without it are legacy orientation. */
        private const val CROP_LOOP = "loop"

        const val OWNER_KEY = "owner"
        // legacy single-owner format (migrated away on first read)
        private const val KEY_LEGACY_MEAN = "owner_mean"
        private const val KEY_LEGACY_SHOTS = "owner_shots"
        /** Persisted calibrated owner accept-threshold (avoids recomputing on every recognition). */
        private const val KEY_OWNER_THRESHOLD = "owner_threshold"

        private const val KEY_CROP = "crop"
        /** Process-wide lock guarding the store's read-modify-write sequences. */
        private val STORE_LOCK = Any()

        private fun personPrefKey(key: String) = PREFIX + key

        /** Normalised person key; "me" and "owner" both mean the owner. */
        fun keyFor(name: String): String = name.trim().lowercase().let {
            if (it == "me" || it == "owner") OWNER_KEY else it
        }

        /** Arithmetic mean of the aligned vectors, L2-renormalised. */
        fun meanOf(shots: List<FloatArray>): FloatArray {
            // An empty list throws IllegalArgumentException.
            require(shots.isNotEmpty())
            val dim = shots[0].size
            val sum = FloatArray(dim)
            // The dimension is taken from the first vector. A shorter later vector throws, and
            // longer ones are truncated.
            for (v in shots) for (i in 0 until dim) sum[i] += v[i]
            val k = shots.size.toFloat()
            for (i in 0 until dim) sum[i] /= k
            return FaceEmbedder.l2normalise(sum)
        }

        private fun encode(v: FloatArray): String {
            // Four little-endian bytes per float. For example, a 128-float vector becomes 512
            // bytes, or 684 Base64 characters.
            val buf = ByteBuffer.allocate(v.size * 4).order(ByteOrder.LITTLE_ENDIAN)
            for (x in v) buf.putFloat(x)
            return Base64.encodeToString(buf.array(), Base64.NO_WRAP)
        }

        private fun decode(s: String): FloatArray {
            val buf = ByteBuffer.wrap(Base64.decode(s, Base64.NO_WRAP)).order(ByteOrder.LITTLE_ENDIAN)
            // Trailing bytes that do not make up a whole float are ignored.
            val out = FloatArray(buf.remaining() / 4)
            for (i in out.indices) out[i] = buf.getFloat()
            return out
        }
    }
}
