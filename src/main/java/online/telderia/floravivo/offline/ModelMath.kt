package online.telderia.floravivo.offline

import java.util.Locale

object ModelMath {
    // Fixed safety margin kept free on top of the remaining download.
    const val HEADROOM_BYTES = 300L * 1024 * 1024

    fun hasRoom(freeBytes: Long, spec: LocalModelSpec, alreadyHave: Long): Boolean {
        // Clamped at zero, so headroom is still required. Example: 2,588,147,712 total,
        // 2,000,000,000 held needs 902,720,512 free.
        val remaining = (spec.sizeBytes - alreadyHave).coerceAtLeast(0)
        return freeBytes >= remaining + HEADROOM_BYTES
    }

    /**
     * Decimal gigabytes: 2,588,147,712 bytes prints "2.6 GB".
     */
    fun gigabytes(bytes: Long): String = String.format(Locale.ROOT, "%.1f GB", bytes / 1e9)

    fun percent(done: Long, total: Long): Int {
        if (total <= 0) return 0
        return ((done * 100) / total).toInt().coerceIn(0, 100)
    }

    // Returns the start offset from a Content-Range header, or null when the
    // header is missing or not of the form "bytes start-end/total".
    fun contentRangeStart(header: String?): Long? {
        val match = Regex("""^bytes (\d+)-\d+/(\d+|\*)$""").matchEntire(header?.trim() ?: return null)
            ?: return null
        // Only the start offset is returned; the end and total are not checked.
        return match.groupValues[1].toLongOrNull()
    }

    fun hex(bytes: ByteArray): String {
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
