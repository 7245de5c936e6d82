@file:JvmName("NetworkSnapshotKt")

package online.telderia.floravivo.network

/** Removes ISO control and bidirectional formatting characters, then truncates to [limit]. */
fun networkLabel(value: String, limit: Int = 80): String = buildString {
    // Filtering runs before take, so removed characters never count toward limit.
    value.forEach { ch ->
        if (!ch.isISOControl() && ch !in "\u202A\u202B\u202C\u202D\u202E\u2066\u2067\u2068\u2069") append(ch)
    }
}.take(limit)
