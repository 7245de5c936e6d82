/*
 * Backs the adb test channel. The first helper checks a hub address with HubUrlGuard and stores it
 * only when the pairing store reports a missing address, then returns a JSON receipt carrying the
 * caller's nonce. The second registers a receiver that senders can reach only if they hold
 * android.permission.DUMP. register always returns null.
 */
package online.telderia.floravivo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import java.util.Locale
import online.telderia.floravivo.byok.HubUrlGuard
import org.json.JSONObject

/**
 * Pairing-screen and receipt-intent hooks used by the local, adb-only test channel.
 */
object TestHooks {
    internal fun applyHubAddressHook(context: Context, address: String, nonce: String): JSONObject {
        val store = PairingStore(context)
        val before = store.snapshot()
        val candidate = address.trim()
        val check = HubUrlGuard.check(candidate)
        // The first failing branch decides the reason. For example, a guard verdict named X gives
        // refused_address_x, and a present address gives address_already_set when paired or
        // no_stored_credentials otherwise.
        val reason = when {
            !check.ok -> "refused_address_${check.verdict.name.lowercase(Locale.ROOT)}"
            !before.addressMissing() -> if (before.isPaired) "address_already_set" else "no_stored_credentials"
            !store.adoptHubBase(candidate) -> "write_failed"
            else -> "adopted"
        }
        // paired comes from a fresh snapshot, so it reflects any write adoptHubBase just made.
        return JSONObject()
            .put("nonce", nonce)
            .put("accepted", reason == "adopted")
            .put("reason", reason)
            .put("paired", store.snapshot().isPaired)
    }

    internal fun registerDebugReceiver(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
        // From Android 13 the exported flag is passed explicitly. Both branches require the DUMP
        // permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, "android.permission.DUMP", null, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            context.registerReceiver(receiver, filter, "android.permission.DUMP", null)
        }
    }

    fun register(activity: MainActivity, vm: FloraViewModel): BroadcastReceiver? {
        return null
    }
}
