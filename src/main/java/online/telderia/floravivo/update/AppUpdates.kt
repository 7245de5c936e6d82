/*
 * Forwards the app's update entry points to the updater: the settings rows, a check when the app
 * opens, requesting or cancelling an update, and reopening Android's pending install confirmation.
 */
package online.telderia.floravivo.update

import android.content.Context
import androidx.compose.runtime.Composable

/**
 * Seam between the app and the updater.
 */
object AppUpdates {

    const val SELF_UPDATING: Boolean = true

    @Composable
    fun Rows() { UpdateRows() }

    fun checkOnOpen(context: Context) {
        UpdateNotice.checkOnOpen(context)
    }

    fun cancel() {
        UpdateSession.cancel()
    }

    fun confirmPending(context: Context): Boolean =
        FloraUpdate.confirmPendingUpdate(context)

    fun request(context: Context, install: Boolean, done: (String) -> Unit) {
        UpdateSession.request(context, install, done)
    }
}
