/*
 * Opens MainActivity from the legacy assist shortcut and then closes itself straight away, so it
 * shows no screen of its own.
 */
package online.telderia.floravivo.assistant

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle

import online.telderia.floravivo.MainActivity

class FloraLegacyAssistActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Launches only on a fresh create, not a restore, and only when the keyguard is not
        // reported locked; a missing KeyguardManager counts as unlocked. A launch failure is
        // swallowed and the activity still finishes.
        if (savedInstanceState == null && getSystemService(KeyguardManager::class.java)?.isKeyguardLocked != true) {
            runCatching {
                startActivity(quietMainIntent(this))
            }
        }
        finish()
    }

    companion object {
        internal fun quietMainIntent(context: Context): Intent =
            Intent(context, MainActivity::class.java).apply {
                action = Intent.ACTION_MAIN
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
    }
}
