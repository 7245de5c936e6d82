/*
 * Builds a JSON summary of the face records kept in an encrypted preferences file. capture
 * requires the file to exist and opens it with a Keystore master key. It reads the people index
 * and each person_<id> record in sorted id order. digest then hashes two byte encodings: one
 * covers names, trust flags, means, shots and the owner threshold, and the other covers only the
 * adaptive vectors. The shot counts returned with the digests come from the record whose id is
 * owner.
 */
package online.telderia.floravivo

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object FaceSnapshot {

    fun capture(context: Context): JSONObject {
        // Throws IllegalStateException when the preferences file is absent, before any key or
        // store is built.
        check(File(context.applicationInfo.dataDir,
            "shared_prefs/flora_face_secure.xml").isFile)
        val key = MasterKey.Builder(context.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        val prefs = EncryptedSharedPreferences.create(
            context.applicationContext,
            "flora_face_secure",
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)

        val all = prefs.all
        // Capture fails when either of these keys is present.
        check(!all.containsKey("owner_mean") && !all.containsKey("owner_shots"))

        val indexJson = JSONArray(all["people_index"] as? String ?: "[]")
        // Sorting makes both digests independent of the order stored in the index.
        val ids = List(indexJson.length()) { i -> indexJson.getString(i) }.sorted()
        val people = ids.map { id ->
            id to JSONObject(all["person_$id"] as? String ?: error("Incomplete face record"))
        }
        // A missing, non-Float or NaN value counts as no threshold.
        val threshold = (all["owner_threshold"] as? Float)?.takeUnless { it.isNaN() }
        val owner = people.firstOrNull { it.first == "owner" }?.second
        return JSONObject()
            .put("schema", 1)
            .put("enrolmentDigest", digest(people, threshold, false))
            .put("adaptiveDigest", digest(people, threshold, true))
            .put("people", people.size)
            .put("ownerShots", owner?.getJSONArray("shots")?.length() ?: 0)
            .put("ownerAdaptive", owner?.optJSONArray("adaptive")?.length() ?: 0)
    }

    private fun digest(
        people: List<Pair<String, JSONObject>>,
        threshold: Float?,
        adaptiveOnly: Boolean
    ): String {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            out.writeInt(1)
            out.writeInt(people.size)
            if (!adaptiveOnly) {
                out.writeBoolean(threshold != null)
                if (threshold != null) out.writeInt(threshold.toRawBits())
            }
            people.forEach { (id, record) ->
                out.writeUTF(id)
                if (adaptiveOnly) {
                    writeVectors(out, record.optJSONArray("adaptive") ?: JSONArray())
                } else {
                    out.writeUTF(record.optString("name", id))
                    out.writeBoolean(record.optBoolean("trusted", false))
                    out.writeUTF(record.getString("mean"))
                    writeVectors(out, record.getJSONArray("shots"))
                }
            }
        }
        // The SHA-256 result is hex-encoded into 64 lowercase characters.
        return MessageDigest.getInstance("SHA-256")
            .digest(bytes.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private fun writeVectors(out: DataOutputStream, vectors: JSONArray) {
        out.writeInt(vectors.length())
        repeat(vectors.length()) { out.writeUTF(vectors.getString(it)) }
    }
}
