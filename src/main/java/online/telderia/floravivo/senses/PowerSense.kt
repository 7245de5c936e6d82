/*
 * Reports when the device goes onto or off external power, through the onChange callback. start
 * registers a receiver for the connect and disconnect broadcasts and seeds the cached state from
 * BatteryManager, or from the sticky battery broadcast when that service is missing. Each
 * broadcast passes through emit, which drops repeats. The registered flag makes a repeated start
 * or stop do nothing.
 */
package online.telderia.floravivo.senses

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.util.Log

class PowerSense(
    private val context: Context,
    private val onChange: (charging: Boolean) -> Unit,
) {
    /**
     * Null until start reads the first value, and isCharging reports null as false.
     */
    @Volatile private var charging: Boolean? = null
    @Volatile private var registered = false

    fun isCharging(): Boolean = charging == true

    private fun emit(nowCharging: Boolean) {
        // Repeated broadcasts end here, so onChange fires only when the value flips; from null,
        // the first broadcast always fires.
        if (charging == nowCharging) return
        charging = nowCharging
        Log.i(TAG, "SENSE power ${if (nowCharging) "connected" else "disconnected"}")
        onChange(nowCharging)
    }

    fun start() {
        if (registered) return
        registered = true
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
        }
        context.registerReceiver(receiver, filter)
        // Set directly rather than through emit, so the starting state is never passed to
        // onChange.
        charging = readChargingNow()
        Log.i(TAG, "power sense started charging=${charging}")
    }

    fun stop() {
        if (!registered) return
        registered = false
        // Any failure from unregisterReceiver is ignored, and registered is already false at this
        // point.
        try { context.unregisterReceiver(receiver) } catch (e: Exception) {}
        Log.i(TAG, "power sense stopped")
    }

    private fun readChargingNow(): Boolean {
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        if (bm != null) return bm.isCharging
        // Fall back to the sticky battery broadcast when the service is unavailable.
        val status = context.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // FULL counts as charging along with CHARGING; a missing sticky intent gives -1 and so
        // false.
        return status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_POWER_CONNECTED -> emit(true)
                Intent.ACTION_POWER_DISCONNECTED -> emit(false)
            }
        }
    }

    companion object {
        private const val TAG = "PowerSense"
    }
}
