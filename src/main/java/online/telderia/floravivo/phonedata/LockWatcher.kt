/*
 * Watches for the screen turning off and invokes a callback each time it does; start registers the
 * receiver and stop unregisters it, and the registered flag makes repeated calls to either a
 * no-op.
 */
package online.telderia.floravivo.phonedata

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.core.content.ContextCompat

/** Calls [onLocked] as soon as the screen turns off, via a registered
 *  ACTION_SCREEN_OFF receiver. */
class LockWatcher(
    private val app: Context,
    private val onLocked: () -> Unit,
) {
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == Intent.ACTION_SCREEN_OFF) onLocked()
        }
    }
    private var registered = false

    fun start() {
        if (registered) return
        // Stays false if registration throws, so a later start call tries again.
        registered = try {
            ContextCompat.registerReceiver(
                app,
                receiver,
                IntentFilter(Intent.ACTION_SCREEN_OFF),
                ContextCompat.RECEIVER_EXPORTED,
            )
            true
        } catch (ex: Exception) {
            false
        }
    }

    fun stop() {
        if (!registered) return
        // Cleared before unregistering, so a failing unregister still lets start register afresh.
        registered = false
        try {
            app.unregisterReceiver(receiver)
        } catch (_: Exception) {
            // already unregistered
        }
    }
}
