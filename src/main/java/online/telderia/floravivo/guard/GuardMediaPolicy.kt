/*
 * Holds the media rules: a strict JPEG segment walk that drops ICC profile APP2 segments, and a
 * WAV wrapper for 16 kHz mono 16-bit PCM.
 */
package online.telderia.floravivo.guard

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal object GuardMediaPolicy {
    const val SAMPLE_RATE = 16_000
    const val MAX_BYTES = 512 * 1024

    /**
     * Copies the JPEG without its ICC_PROFILE APP2 segments. Returns null when the marker
     * structure is not the expected one.
     */
    fun jpegWithoutEncoderColorProfile(bytes: ByteArray): ByteArray? {
        // Needs SOI at the start, EOI at the end, and a size of at most 512 KiB.
        if (bytes.size !in 4..MAX_BYTES || bytes[0] != 0xff.toByte() || bytes[1] != 0xd8.toByte() ||
            bytes[bytes.size - 2] != 0xff.toByte() || bytes.last() != 0xd9.toByte()
        ) return null
        val output = ByteArrayOutputStream(bytes.size)
        output.write(bytes, 0, 2)
        val signature = "ICC_PROFILE\u0000".toByteArray(Charsets.US_ASCII)
        var offset = 2
        var segments = 0
        while (offset < bytes.size - 2) {
            if (++segments > 0x100 || bytes[offset] != 0xff.toByte()) return null
            var marker = offset
            // Skips 0xFF fill bytes; the segment copy below keeps them.
            while (marker < bytes.size - 2 && bytes[marker] == 0xff.toByte()) marker += 1
            if (marker + 2 >= bytes.size - 2) return null
            val code = bytes[marker++].toInt() and 0xff
            // The big-endian length counts its own two bytes, so the payload ends at marker +
            // length - 2.
            val length = (bytes[marker++].toInt() and 0xff) shl 8 or (bytes[marker++].toInt() and 0xff)
            if (length < 2 || marker + length - 2 > bytes.size - 2) return null
            if (code == 0xda) {
                // Start of scan must be a three-component header with entropy data after it, and
                // everything from here through EOI is copied unchanged.
                if (length == 12 && marker + length - 2 < bytes.size - 2) {
                    output.write(bytes, offset, bytes.size - offset)
                    return output.toByteArray()
                }
                return null
            }
            val iccProfileSegment = code == 0xe2 && length >= signature.size + 4 && signature.indices.all { bytes[marker + it] == signature[it] }
            // An APP2 segment without the ICC_PROFILE signature gets the whole image rejected.
            if (code == 0xe2 && !iccProfileSegment) return null
            if (!iccProfileSegment) output.write(bytes, offset, marker + length - 2 - offset)
            offset = marker + length - 2
        }
        // Reaching EOI without a start of scan is rejected.
        return null
    }

    fun wav(pcm: ByteArray): ByteArray {
        // Allows 2 to 320,000 bytes, which is ten seconds of 16-bit samples at 16 kHz, in whole
        // samples.
        require(pcm.size in 2..SAMPLE_RATE * 10 * 2 && pcm.size % 2 == 0)
        return ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + pcm.size); put("WAVEfmt ".toByteArray())
            // The fmt fields are PCM format 1, one channel, byte rate 32,000 and block align 2, so
            // one second of audio makes a 32,044-byte file.
            putInt(16); putShort(1); putShort(1); putInt(SAMPLE_RATE); putInt(SAMPLE_RATE * 2)
            putShort(2); putShort(16); put("data".toByteArray()); putInt(pcm.size); put(pcm)
        }.array()
    }
}
