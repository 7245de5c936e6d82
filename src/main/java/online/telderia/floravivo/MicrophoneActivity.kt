package online.telderia.floravivo

import kotlin.math.sqrt

/**
 * A small amplitude gate. [accept] returns true once when sound stays above
 * an RMS threshold long enough; it re-arms after a sustained quiet stretch.
 * Only the energy is measured; the samples are neither inspected nor stored.
 */
class MicrophoneActivity {
    private var activeSamples = 0
    private var quietSamples = 0
    private var started = false

    fun accept(pcm: ShortArray, length: Int): Boolean {
        // Empty reads return before the division by count.
        if (length <= 0) return false
        val count = length.coerceAtMost(pcm.size)
        var sum = 0.0
        for (index in 0 until count) {
            val value = pcm[index].toDouble()
            sum += value * value
        }
        val rms = sqrt(sum / count)
        if (rms < SPEECH_RMS) {
            // Any quiet buffer resets the loud run, so the trigger needs 1_280 loud samples in a
            // row, e.g. four 320-sample buffers.
            activeSamples = 0
            quietSamples += count
            if (quietSamples >= SILENCE_SAMPLES) started = false
            return false
        }
        quietSamples = 0
        // After firing, this returns false until 6_400 quiet samples arrive in a row. One loud
        // buffer resets that count.
        if (started) return false
        activeSamples += count
        if (activeSamples < TRIGGER_SAMPLES) return false
        started = true
        return true
    }

    private companion object {
        const val SPEECH_RMS = 180.0
        const val TRIGGER_SAMPLES = 1_280
        /**
         * 16_000 * 2 / 5 = 6_400 samples.
         */
        const val SILENCE_SAMPLES = 16_000 * 2 / 5
    }
}
