/*
 * Holds composable lambdas for the update rows: a warning that the saved private feed is unusable,
 * followed by the private feed editor, and three text-field labels. feedChangedNotice passes its
 * callback to PrivateFeedRows together with true.
 */
package online.telderia.floravivo.update

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import online.telderia.floravivo.InfoRow
import online.telderia.floravivo.Kit

internal object UpdateRowsSingletons {

    val feedChangedNotice: @Composable (() -> Unit) -> Unit = { feedChanged ->
        InfoRow(
            "Updates",
            "The private update feed saved on this device is not usable. " +
                "Replace it below, or use the public feed.",
            Kit.amber,
        )
        PrivateFeedRows(true, feedChanged)
    }

    val feedAddressLabel: @Composable () -> Unit = { Text("Feed address (https://…/latest.json)") }
    val accessNameLabel: @Composable () -> Unit = { Text("Access name (only if your feed needs one)") }
    val accessKeyLabel: @Composable () -> Unit = { Text("Access key (only if your feed needs one)") }
}
