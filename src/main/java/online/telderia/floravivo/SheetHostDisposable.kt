package online.telderia.floravivo

import androidx.compose.runtime.DisposableEffectResult

/**
 * Undoes one installation of a sheet, so content installed by a newer owner survives.
 */
private class SheetHostDisposable(val host: SheetHost, val token: Any) : DisposableEffectResult {
    override fun dispose() {
        // Clear only what this host installed; the token is compared by identity.
        if (host.owner === token) {
            host.content = null
            host.onDismiss = null
            host.owner = null
        }
    }
}
