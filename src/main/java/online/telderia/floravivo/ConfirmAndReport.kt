package online.telderia.floravivo

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import online.telderia.floravivo.guard.GuardClient
import online.telderia.floravivo.guard.GuardStore

/**
 * Confirms the shown guard state off the main thread, then clears [busy], reports the
 * outcome in [msg] and bumps [refresh].
 */
suspend fun confirmAndReport(
    ctx: Context,
    shown: GuardStore.State,
    busy: MutableState<Boolean>,
    msg: MutableState<String>,
    refresh: MutableIntState,
) {
    // confirm runs on IO, and the state updates below resume on the caller's context.
    val ok = withContext(Dispatchers.IO) {
        GuardClient.confirm(ctx, shown)
    }
    busy.value = false
    msg.value = if (ok) "Protected." else "Not saved — check the fingerprint shown and try again."
    // refresh increments on failure too, not only on success.
    refresh.intValue += 1
}
