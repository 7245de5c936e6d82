package online.telderia.floravivo.guard

import java.io.InputStream

// Local checks on a picked video clip: only short, silent, unfragmented MP4 clips with a single AVC track pass.
object GuardVideoPolicy {
    private const val MAXIMUM_BYTES = 512L * 1024
    private const val MINIMUM_BYTES = 1L
    private const val MAX_SHORT_SIDE = 480
    private const val MAX_LONG_SIDE = 640
    private const val MIN_SQUARE = 1
    private const val ALLOWED_MIME = "video/mp4"
    private const val ALLOWED_VIDEO_MIME = "video/avc"

    // Facts about a single media track of the picked clip.
    data class Track(val mime: String?, val width: Int, val height: Int, val durationUs: Long)

    // Accepts a clip of 1..5 seconds, at most 512 KiB, without audio or location, whose only track is AVC
    // with its short side at most 480 and its long side at most 640; both durations may run up to one
    // second past the declared seconds.
    fun accepts(bytes: Long, mime: String?, hasAudio: Boolean, location: String?, durationMs: Long?, tracks: List<Track>, seconds: Int): Boolean {
        if (seconds <= 0 || seconds >= 6) return false
        if (bytes !in MINIMUM_BYTES..MAXIMUM_BYTES) return false
        if (mime != ALLOWED_MIME) return false
        if (hasAudio) return false
        if (!location.isNullOrBlank()) return false
        /**
         * With seconds = 5, a duration of up to 6000 ms passes. Zero or a missing duration fails.
         */
        if (durationMs == null || durationMs !in 1L..(seconds + 1) * 1000L) return false
        if (tracks.size != 1) return false
        val track = tracks.single()
        return track.mime == ALLOWED_VIDEO_MIME
            && minOf(track.width, track.height) in MIN_SQUARE..MAX_SHORT_SIDE
            && maxOf(track.width, track.height) in 1..MAX_LONG_SIDE
            && track.durationUs in 1L..(seconds + 1) * 1_000_000L
    }

    // An all-or-nothing read: returns a buffer of exactly the declared length, or null if the stream
    // ends early or holds more than declared. A partially filled buffer is zeroed before giving up.
    fun readBounded(input: InputStream, length: Long): ByteArray? {
        // The 512 KiB cap keeps the length within Int range, so toInt below is exact.
        if (length !in 1L..MAXIMUM_BYTES) return null
        val expectedSize = length.toInt()
        val buffer = ByteArray(expectedSize)
        var offset = 0
        while (offset < expectedSize) {
            // A read may fill only part of the request, so the loop repeats until the buffer is
            // full.
            val count = input.read(buffer, offset, expectedSize - offset)
            if (count <= 0) { buffer.fill(0); return null }
            offset += count
        }
        // One more byte after the declared length means the stream is longer than declared, so the
        // clip is rejected. This read consumes that byte.
        if (input.read() != -1) { buffer.fill(0); return null }
        return buffer
    }

    // Accepts only unfragmented ISO-BMFF: top-level boxes from a fixed set, ftyp first, ftyp/moov/mdat each
    // exactly once, and every box size within the remaining bytes.
    fun unfragmentedMp4(bytes: ByteArray): Boolean {
        val seen = mutableSetOf<String>()
        var offset = 0
        while (offset < bytes.size) {
            if (bytes.size - offset < 8) return false
            val compactSize = u32(bytes, offset) // 64-bit sizes are only accepted when the upper half is zero.
            val type = String(bytes, offset + 4, 4, Charsets.US_ASCII)
            val header = if (compactSize == 1L) {
                if (bytes.size - offset < 16 || u32(bytes, offset + 8) != 0L) return false
                val extended = u32(bytes, offset + 12)
                16L to extended
            } else 8L to compactSize
            val size = header.second
            // A size below its header length fails here, including size 0. This keeps the offset
            // moving forward, so the loop cannot stall.
            if (size < header.first || size > (bytes.size - offset).toLong()) return false
            if (type !in setOf("ftyp","moov","mdat","free","skip","wide")) return false
            if (type in setOf("ftyp","moov","mdat") && !seen.add(type)) return false
            if (offset == 0 && type != "ftyp") return false  // must start with ftyp
            // An ftyp box needs room for at least the major brand and minor version.
            if (type == "ftyp" && size < 16) return false
            // The size is at most the remaining bytes, so toInt is exact.
            offset += size.toInt()
        }
        // An empty array, or one missing any of the three boxes, fails here.
        return seen == setOf("ftyp","moov","mdat")
    }

    /**
     * Reads four bytes big-endian. The 0xff mask stops sign extension, so the result is in
     * 0..2^32-1.
     */
    private fun u32(bytes: ByteArray, offset: Int): Long =
        (0..3).fold(0L) { acc, i -> (acc shl 8) or (bytes[offset + i].toLong() and 0xffL) }
}
