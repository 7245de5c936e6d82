package online.telderia.floravivo.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Label of the button on the Maps trip card that stops trip tracking. */
internal object ComposableSingletonsMapsTripCard {
    /**
     * Kept as one shared lambda instance, so every card reuses the same label.
     */
    @JvmField
    val stopTripTrackingLabel: @Composable RowScope.() -> Unit = { Text("Stop trip tracking") }
}
