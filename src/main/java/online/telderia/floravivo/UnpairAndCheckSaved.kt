package online.telderia.floravivo

import android.content.Context
import online.telderia.floravivo.guard.GuardClient
import online.telderia.floravivo.guard.GuardStore

/**
 * Unpairs from the guard server and reports whether a guard state is still saved.
 */
fun unpairAndCheckSaved(ctx: Context): Boolean {
    GuardClient.unpair(ctx)
    // This is checked after unpairing, so it reflects any state that unpair removed.
    return GuardStore(ctx).saved()
}
