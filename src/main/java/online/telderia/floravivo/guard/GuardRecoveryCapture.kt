package online.telderia.floravivo.guard

import android.content.Context

/** The owner's choice to let a Guard capture run while Flora is off screen (a lost phone). Off by default. */
object GuardRecoveryCapture {
    private const val PREFS = "flora_guard_recovery"
    private const val K_ENABLED = "enabled"

    fun enabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(K_ENABLED, false)

    fun setEnabled(context: Context, on: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(K_ENABLED, on).apply()
    }
}
