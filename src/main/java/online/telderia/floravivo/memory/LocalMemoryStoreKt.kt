@file:JvmName("LocalMemoryStoreKt")

package online.telderia.floravivo.memory

import org.json.JSONObject

// Veilige string-lees: een ontbrekende OF expliciet-`null`-sleutel valt terug op `default`.
private fun JSONObject.str(key: String, default: String = ""): String =
    if (isNull(key)) default else optString(key, default)

/** One fact as a backup record. */
internal fun Fact.toJson(): JSONObject = JSONObject()
    .put("id", id).put("text", text).put("kind", kind).put("importance", importance).put("source", source)
    .put("createdAt", createdAt).put("updatedAt", updatedAt).put("person", person)

/** A backup record as a fact to restore; null when it holds no text. */
internal fun readBackupFact(o: JSONObject): Fact? {
    val text = o.str("text").trim().replace(Regex("\\s+"), " ")
    if (text.isEmpty()) return null
    return Fact(
        id = o.str("id"), text = text, kind = o.str("kind").ifBlank { "fact" },
        importance = o.optInt("importance", 2).coerceIn(1, 5), source = o.str("source").ifBlank { "user" },
        createdAt = o.optLong("createdAt"), updatedAt = o.optLong("updatedAt"),
        normalizedKey = FactNormalizer.key(text), person = o.str("person").trim(),
    )
}
