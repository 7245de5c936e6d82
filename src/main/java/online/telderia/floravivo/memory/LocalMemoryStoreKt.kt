@file:JvmName("LocalMemoryStoreKt")

package online.telderia.floravivo.memory

import org.json.JSONObject

// Veilige string-lees: een ontbrekende OF expliciet-`null`-sleutel valt terug op `default`.
private fun JSONObject.str(key: String, default: String = ""): String =
    if (isNull(key)) default else optString(key, default)
