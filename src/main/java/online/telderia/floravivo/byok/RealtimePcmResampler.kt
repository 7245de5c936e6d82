package online.telderia.floravivo.byok

import java.io.ByteArrayOutputStream

/** Streams 16-bit mono PCM through a stateful linear resampler producing three output frames per two input frames. */
internal class RealtimePcmResampler {
    private var previous = 0.toShort()
    private var inputFrames = 0L
    private var outputFrames = 0L

    /** The length may describe only the prefix used by the current read. */
    fun accept(samples: ShortArray, length: Int): ByteArray {
        require(length in 1..samples.size && length <= 4096)
        val base = inputFrames
        val lastAvailable = base + length - 1L
        val converted = ByteArrayOutputStream(length * 3 + 4)
        while (true) {
            // Output frame n sits at input position 2n/3; n=1 mixes frames 0 and 1 with weights 1
            // and 2, over 3.
            val source = outputFrames * 2L
            val lower = source / 3L
            val remainder = (source % 3L).toInt()
            val upper = lower + if (remainder == 0) 0L else 1L
            // Needs the right neighbour; a frame still short of it is produced on the next call.
            if (upper > lastAvailable) break
            // Frame base-1 is the prior call's last sample, carried in previous.
            fun sampleAt(frame: Long): Int =
                if (frame == base - 1L) previous.toInt()
                else samples[(frame - base).toInt()].toInt()
            val mixed = (sampleAt(lower) * (3 - remainder) +
                sampleAt(upper) * remainder) / 3
            converted.write(mixed and 0xff)
            converted.write((mixed shr 8) and 0xff)
            outputFrames++
        }
        previous = samples[length - 1]
        inputFrames += length
        return converted.toByteArray()
    }

    fun clear() {
        previous = 0
        inputFrames = 0
        outputFrames = 0
    }
}
