/*
 * Plays a short double vibration. It looks up the vibrator in the way each API level provides it,
 * and it logs and returns when no vibrator is available or when vibrating throws.
 */
package online.telderia.floravivo

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

object FloraHaptics {

    private const val TAG = "FloraHaptics"

    /**
     * The timings are a 0 ms wait, 60 ms on, 50 ms off and 60 ms on; the amplitudes pair with
     * those slots at full strength, and -1 plays the pattern once.
     */
    private val SHAKE_TIMINGS = longArrayOf(0, 60, 50, 60)
    private val SHAKE_AMPLITUDES = intArrayOf(0, 255, 0, 255)

    fun shakeBuzz(ctx: Context) {
        val v = vibrator(ctx) ?: return
        if (!v.hasVibrator()) {
            Log.i(TAG, "no vibrator on device")
            return
        }
        try {
            // Without amplitude control the waveform uses only the timings, alternating off and
            // on.
            if (v.hasAmplitudeControl()) {
                v.vibrate(VibrationEffect.createWaveform(SHAKE_TIMINGS, SHAKE_AMPLITUDES, -1))
            } else {
                v.vibrate(VibrationEffect.createWaveform(SHAKE_TIMINGS, -1))
            }
        } catch (e: Exception) {
            Log.w(TAG, "vibrate failed: ${e.javaClass.simpleName}")
        }
    }

    private fun vibrator(ctx: Context): Vibrator? {
        return try {
            // From API 31 the default vibrator comes from VibratorManager; older versions use the
            // deprecated vibrator service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
        } catch (e: Exception) {
            Log.w(TAG, "no vibrator service: ${e.javaClass.simpleName}")
            null
        }
    }
}
