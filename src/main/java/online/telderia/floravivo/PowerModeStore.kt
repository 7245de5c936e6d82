/*
 * Keeps the chosen power mode in a private preferences file as the enum name, decoding it through
 * PowerMode.fromStored.
 */
package online.telderia.floravivo

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists the user's power-mode choice.
 */
class PowerModeStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("flora_power", Context.MODE_PRIVATE)

    /**
     * An unset key reaches fromStored as null, and writes use apply(), so they are saved
     * asynchronously.
     */
    var mode: PowerMode
        get() = PowerMode.fromStored(prefs.getString("mode", null))
        set(value) = prefs.edit().putString("mode", value.name).apply()
}
