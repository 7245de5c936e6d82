/*
 * Composable building blocks for the settings pages, all drawn in Kit colours. SettingsGroup puts
 * a title and optional note above a rounded Kit.surface column that holds the rows. Most row types
 * lay out their text through the private RowText, which drops an empty title or empty detail. Tone
 * and ActionTone pick a row's text colour, and a disabled ActionRow falls back to Kit.edge.
 * resumeTick gives callers a counter to key data that must be read again after the user returns to
 * the screen.
 */
package online.telderia.floravivo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/** The settings pages' grouped rows, drawn in the [Kit] colours. */
@Composable
fun SettingsGroup(title: String, detail: String = "", content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        GroupTitle(title)
        // A detail of only spaces counts as blank and is not drawn.
        if (detail.isNotBlank()) Text(detail, Modifier.padding(horizontal = 6.dp, vertical = 4.dp), color = Kit.muted, fontSize = 13.sp)
        // The clip comes before background and before the rows' own click effects, so both the
        // fill and the press ripple follow the rounded group shape.
        Column(Modifier.fillMaxWidth().clip(Kit.groupShape).background(Kit.surface), content = content)
    }
}

@Composable
fun GroupTitle(text: String) {
    Text(text, Modifier.padding(horizontal = 6.dp, vertical = 4.dp), color = Kit.cyan, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun RowText(title: String, detail: String?, detailColor: Color = Kit.muted, titleColor: Color = Kit.text, modifier: Modifier) {
    Column(modifier) {
        if (title.isNotEmpty()) Text(title, color = titleColor, fontSize = 16.sp)
        if (!detail.isNullOrEmpty()) Text(detail, color = detailColor, fontSize = 13.sp, lineHeight = 18.sp)
    }
}

/**
 * The when is exhaustive, so a new Tone constant will not compile until it is given a colour here.
 */
private fun Tone.color(): Color = when (this) {
    Tone.OK -> Kit.good
    Tone.WARN -> Kit.amber
    Tone.MUTED -> Kit.muted
}

@Composable
internal fun ActionRow(
    title: String,
    detail: String = "",
    tone: ActionTone = ActionTone.NORMAL,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The tone colour applies only while enabled. A disabled row is drawn in Kit.edge whatever its
    // tone.
    val color = when (tone) {
        ActionTone.PRIMARY -> Kit.cyan
        ActionTone.NORMAL -> Kit.text
        ActionTone.DANGER -> Kit.danger
    }
    RowText(
        title, detail, titleColor = if (enabled) color else Kit.edge,
        modifier = Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).padding(16.dp),
    )
}

@Composable
fun NavRow(icon: ImageVector, tint: Color, title: String, detail: String, tone: Tone, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // The icon has a null content description, so screen readers announce only the row text.
        Icon(icon, null, Modifier.padding(end = 14.dp).size(22.dp), tint = tint)
        // weight(1f) lets the text take the width left over after the icon.
        RowText(title, detail, tone.color(), modifier = Modifier.weight(1f))
    }
}

@Composable
fun InfoRow(title: String, detail: String = "", color: Color = Kit.muted) {
    RowText(title, detail, color, modifier = Modifier.fillMaxWidth().padding(16.dp))
}

/** Shows [okText] in the good colour when [ok], else [detail] in [tone]'s colour. */
@Composable
fun StatusRow(title: String, ok: Boolean, okText: String, detail: String, tone: Tone = Tone.WARN) {
    // With ok true the row shows okText in Kit.good. With ok false it shows detail in the tone's
    // colour, which is Kit.amber under the default WARN.
    RowText(title, if (ok) okText else detail, if (ok) Kit.good else tone.color(), modifier = Modifier.fillMaxWidth().padding(16.dp))
}

@Composable
fun ToggleRow(
    title: String,
    detail: String,
    checked: Boolean,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit,
) {
    // Tapping the row calls onCheckedChange with the inverse of checked, and the Switch calls the
    // same callback. The shown state changes only when the caller updates checked.
    Row(Modifier.fillMaxWidth().clickable(enabled = enabled) { onCheckedChange(!checked) }.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        RowText(title, detail, modifier = Modifier.weight(1f).padding(end = 12.dp))
        Switch(checked, onCheckedChange, enabled = enabled, colors = SwitchDefaults.colors(checkedTrackColor = Kit.cyan))
    }
}

@Composable
fun RadioRow(title: String, subtitle: String?, selected: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    // The row and the button share onClick, so tapping an already selected row calls it again.
    // Whether the row looks selected comes only from selected.
    Row(Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected, onClick, enabled = enabled, colors = RadioButtonDefaults.colors(selectedColor = Kit.cyan, unselectedColor = Kit.edge))
        RowText(title, subtitle, modifier = Modifier.weight(1f))
    }
}

/** A row with nothing to press: a heading (may be empty) and its text. */
@Composable
fun EmptyRow(title: String, detail: String) {
    // An empty title leaves only the detail line, as TalkPage uses it.
    RowText(title, detail, modifier = Modifier.fillMaxWidth().padding(16.dp))
}

@Composable
fun HelpLine(text: String) {
    Text(text, color = Kit.muted, fontSize = 14.sp, lineHeight = 20.sp)
}

@Composable
fun LegendRow(color: Color, text: String) {
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // Clipping to a circle before the fill gives a round 10 dp dot in the legend colour.
        Box(Modifier.padding(end = 12.dp).size(10.dp).clip(CircleShape).background(color))
        Text(text, color = Kit.text, fontSize = 14.sp)
    }
}

/** The outcome of a page's last action; nothing while it is blank. */
@Composable
fun ResultLine(text: String, color: Color = Kit.muted) {
    // Setting the text back to blank removes the line from the layout.
    if (text.isNotBlank()) Text(text, Modifier.fillMaxWidth().padding(16.dp), color = color, fontSize = 14.sp, lineHeight = 20.sp)
}

@Composable
fun RowDivider() {
    HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = Kit.line)
}

/** Confirming runs [onConfirm] and then closes through [onDismiss]. */
@Composable
fun ConfirmDialog(title: String, body: String, confirmLabel: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton({ onConfirm(); onDismiss() }) { Text(confirmLabel, color = Kit.danger) } },
        dismissButton = { TextButton(onDismiss) { Text("Cancel", color = Kit.text) } },
        title = { Text(title) },
        text = { Text(body) },
        containerColor = Kit.surfaceHi,
        titleContentColor = Kit.text,
        textContentColor = Kit.muted,
    )
}

/**
 * The function is composable because OutlinedTextFieldDefaults.colors is composable.
 */
@Composable
fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Kit.text,
    unfocusedTextColor = Kit.text,
    focusedBorderColor = Kit.cyan,
    unfocusedBorderColor = Kit.edge,
    focusedLabelColor = Kit.cyan,
    unfocusedLabelColor = Kit.muted,
    cursorColor = Kit.cyan,
)

/** A count that goes up on every resume, for keying what must be read again after the user returns. */
@Composable
fun resumeTick(): Int {
    // remember keeps the count across recompositions but not when the composition is rebuilt.
    var tick by remember { mutableIntStateOf(0) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // When the observer is added to an already resumed lifecycle, it is caught up through
    // ON_CREATE, ON_START and ON_RESUME. The tick therefore goes from 0 to 1 at once, then rises
    // by one on each later resume.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) tick++ }
        lifecycle.addObserver(observer)
        // The observer is removed on dispose, and also when a new lifecycle restarts the effect,
        // so a stale owner stops bumping this tick.
        onDispose { lifecycle.removeObserver(observer) }
    }
    return tick
}
