/*
 * Holds fixed pieces of setup-page UI as composable lambdas stored in vals. Each one is created
 * once, when the object is first used, and callers pass that same instance into a content or hint
 * slot. Lambdas with a ColumnScope or RowScope receiver can only be passed where that scope is
 * supplied, such as a Column's or Row's content. The plain ones fit any no-argument slot. Shared
 * colours come from Kit, and two privacy texts come from PrivacyNotes constants.
 */
package online.telderia.floravivo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Parameter-free composable rows, blocks and field hints used by the
 * setup pages, held as singletons.
 */
internal object ComposableSingletonsSetupPages {
    /**
     * The ColumnScope receiver means this row has to be placed inside a column's content. It
     * covers the case where the key page being shown no longer exists.
     */
    val keyPageGoneRow: @Composable ColumnScope.() -> Unit = @Composable {
        EmptyRow(
            "This key page is gone",
            "Go back to Brain."
        )
    }
    /**
     * Each field hint is a no-argument lambda that only draws its text. Changing the wording here
     * changes it on every field that uses the same hint.
     */
    val addressHint: @androidx.compose.runtime.Composable () -> Unit = @Composable {
        Text("Address, like http://192.168.1.20:11434/v1")
    }
    val keyHint: @androidx.compose.runtime.Composable () -> Unit = @Composable {
        Text("Key (leave empty if the server needs none)")
    }
    val modelNameHint: @androidx.compose.runtime.Composable () -> Unit = @Composable {
        Text("Model name (blank = default)")
    }
    /**
     * Edition.current is read each time the hint composes, not when the object is built. The label
     * therefore follows whichever edition is current at that moment.
     */
    val hubAddressHint: @androidx.compose.runtime.Composable () -> Unit = @Composable {
        Text(Edition.current.hubAddressLabel)
    }
    val pairingCodeHint: @androidx.compose.runtime.Composable () -> Unit = @Composable {
        Text("Pairing code")
    }
    /**
     * The RowScope receiver suits a button's content. Turning wrapping off and allowing one line
     * keeps the word whole when the row is narrow.
     */
    val forgetLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(
            "Forget",
            color = Kit.danger,
            fontSize = 14.sp,
            softWrap = false,
            maxLines = 1
        )
    }
    val nameHint: @androidx.compose.runtime.Composable () -> Unit = @Composable {
        Text("Name (e.g. Driveway)")
    }
    val snapshotLinkHint: @androidx.compose.runtime.Composable () -> Unit = @Composable {
        Text("Snapshot link (https://\u2026)")
    }
    val itemHint: @androidx.compose.runtime.Composable () -> Unit = @Composable {
        Text("Item (e.g. Milk)")
    }
    val amountHint: @androidx.compose.runtime.Composable () -> Unit = @Composable {
        Text("Amount (optional)")
    }
    /**
     * The receiver's scope is not used. This lambda draws its own full-width Column with 16 dp
     * side padding, 14 dp top and bottom padding, and 10 dp between lines.
     */
    val helpLines: @Composable ColumnScope.() -> Unit = @Composable {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Lines appear top to bottom in call order, each through HelpLine.
            HelpLine("Tap her face to talk.")
            HelpLine(
                "Once it is on in Talking & listening, say “Hey Flora” while " +
                    "her app is open, even when another app is in front."
            )
            HelpLine(
                "Look at her for a moment and she listens, when Look to " +
                    "listen is on."
            )
            HelpLine(
                "Look at her and say “remember me”, and she learns your face."
            )
        }
    }
    /**
     * A divider sits only between rows, so three legend rows give two dividers and no line after
     * the last.
     */
    val legendRows: @Composable ColumnScope.() -> Unit = @Composable {
        LegendRow(Kit.good, "Green: working")
        RowDivider()
        LegendRow(
            Kit.amber,
            "Amber: needs you, or switched off — open it to see what to do"
        )
        RowDivider()
        LegendRow(
            Kit.muted,
            "Grey or no dot: not tested yet, or just information"
        )
    }
    /**
     * Five entries separated by four dividers; the second and fourth take their body text from
     * PrivacyNotes constants rather than inline strings.
     */
    val privacyRows: @Composable ColumnScope.() -> Unit = @Composable {
        EmptyRow(
            "Update check",
            "When Flora opens she asks updates.example whether a newer " +
                "version exists (switch under About). That server sees your " +
                "IP address, the time and the app’s web-client name."
        )
        RowDivider()
        EmptyRow(
            "Google’s face and hand finders",
            PrivacyNotes.GOOGLE
        )
        RowDivider()
        EmptyRow(
            "Location (only if you allow it)",
            "Saving a place or setting a location reminder needs location " +
                "permission that you grant in Android’s own prompt. The " +
                "location comes from Android’s location service, which " +
                "follows your phone’s settings. Coordinates for saved " +
                "places are stored on this phone; the location-reminder " +
                "feature does not look up addresses. Place names and " +
                "reminder words you say or type may be included in " +
                "conversation sent to your AI provider and optional " +
                "online voice. Code checked on 21 October 2026."
        )
        RowDivider()
        EmptyRow(
            "Calendar and contacts (only if you allow them)",
            PrivacyNotes.PHONE_DATA
        )
        RowDivider()
        EmptyRow(
            "Only if you turn them on",
            "Android’s speech recognizer (Setup, Talking & listening) may " +
                "send your voice to Google’s speech service. Natural voice " +
                "sends her reply text to the phone’s online voice service to " +
                "be spoken. An online brain you add with your own key " +
                "receives what you say to her."
        )
    }
}
