/*
 * Finds the audio payload in a RIFF/WAVE byte array by walking chunk headers from offset 12 until
 * the "data" chunk. It returns that chunk's body offset and length, clamped to the bytes actually
 * present; tag and le32 are bounds-checked readers for a four-byte id and a little-endian size.
 */
package online.telderia.floravivo

/** Pure canonical-WAV parsing (JVM-testable). */
object WavPcm {
    data class DataChunk(val offset: Int, val length: Int)

    fun findData(bytes: ByteArray): DataChunk? {
        val b = bytes
        if (b.size < 44) return null
        if (!tag(b, 0, "RIFF") || !tag(b, 8, "WAVE")) return null
        var p = 12
        while (p + 8 <= b.size) {
            val size = le32(b, p + 4)
            // A declared size of 2^31 or more reads back negative here, which ends the search.
            if (size < 0) return null
            val body = p + 8
            if (tag(b, p, "data")) {
                // A truncated file is clamped: a declared size of 1000 with 600 bytes left gives
                // length 600.
                val len = kotlin.math.min(size, b.size - body)
                if (len <= 0) return null
                return DataChunk(body, len)
            }
            // Chunks are padded to an even size.
            val next = body.toLong() + size + (size and 1)
            // The sum is a Long, so a huge declared size cannot overflow before this check.
            if (next > b.size) return null
            p = next.toInt()
        }
        return null
    }

    private fun tag(b: ByteArray, at: Int, t: String): Boolean {
        if (at + 4 > b.size) return false
        for (i in 0..3) if (b[at + i].toInt() and 0xFF != t[i].code) return false
        return true
    }

    private fun le32(b: ByteArray, at: Int): Int {
        if (at + 4 > b.size) return -1
        return (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8) or
            ((b[at + 2].toInt() and 0xFF) shl 16) or ((b[at + 3].toInt() and 0xFF) shl 24)
    }
}
