/*
 * Collects chunks of 16-bit mono PCM into one fixed buffer and keeps a running count of samples
 * that arrived in loud chunks. takeWav then packs the buffer into a 16 kHz WAV byte array, and it
 * clears the buffer whether or not it returns a result.
 */
package online.telderia.floravivo

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

/** Bounded owner of transient synchronous-host raw PCM to WAV memory. */
internal class PcmUtterance {
    private val samples = ShortArray(MAX_SAMPLES)
    private var count = 0
    private var activeSamples = 0
    private var overflow = false

    @Synchronized
    fun accept(pcm: ShortArray, length: Int) {
        // A negative length becomes 0 and is ignored, and a length longer than pcm is cut to
        // pcm.size.
        val safeLength = length.coerceIn(0, pcm.size)
        if (overflow || safeLength == 0) return
        // Overflow latches: the buffer is zeroed, later chunks are dropped and takeWav returns
        // null until a clear.
        if (count + safeLength > samples.size) {
            overflow = true
            samples.fill(0)
            count = 0
            return
        }
        pcm.copyInto(destination = samples, destinationOffset = count, endIndex = safeLength)
        count += safeLength
        var sum = 0.0
        for (index in 0 until safeLength) {
            val sample = pcm[index].toDouble()
            sum += sample * sample
        }
        // Loudness is judged per chunk by RMS, so a 320-sample chunk with every sample at ±200 has
        // an RMS of 200 and all 320 samples count as active.
        if (sqrt(sum / safeLength) >= 180.0) activeSamples += safeLength
    }

    /** One-shot: any returned result owns a mutable byte array copy and clears source memory. */
    @Synchronized
    fun takeWav(): ByteArray? {
        try {
            // Too little audio, or too few active samples, gives null, and the finally block still
            // clears it.
            if (overflow || activeSamples < 1_280 || count < 1_600) return null
            val dataBytes = count * Short.SIZE_BYTES
            val out = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN)
            out.put("RIFF".toByteArray(Charsets.UTF_8)).putInt(36 + dataBytes)
                .put("WAVEfmt ".toByteArray(Charsets.UTF_8)).putInt(16)
                .putShort(1).putShort(1).putInt(16_000).putInt(32_000)
                .putShort(2).putShort(16)
                .put("data".toByteArray(Charsets.UTF_8)).putInt(dataBytes)
            for (index in 0 until count) out.putShort(samples[index])
            return out.array()
        } finally {
            clear()
        }
    }

    @Synchronized
    fun clear() {
        samples.fill(0)
        count = 0
        activeSamples = 0
        overflow = false
    }

    companion object {
        // 26 s of 16 kHz mono audio.
        const val MAX_SAMPLES = 16_000 * 26
    }
}
