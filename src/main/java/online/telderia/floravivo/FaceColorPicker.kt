/*
 * Draws a grid of selectable face-colour swatches, one per FaceColor entry, each previewed in the
 * colour it resolves to for the given personaColor. The column count comes from the available
 * width and the font scale. The entries are chunked into rows of that size, and the last row is
 * padded with empty weighted spacers. The picker keeps no state: a tap only calls onPick, and the
 * highlight moves only once the caller passes the new value back as selected.
 */
package online.telderia.floravivo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun FaceColorPicker(
    selected: FaceColor,
    personaColor: Long,
    onPick: (FaceColor) -> Unit,
) {
    // selectableGroup here, together with the RadioButton role on each swatch, lets accessibility
    // services treat the swatches as one single-choice group.
    Column(
        modifier = Modifier.fillMaxWidth().selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        GroupTitle("Face colour")
        Text(
            "Automatic follows her personality and mood. A chosen colour stays hers; her voice stays the same.",
            color = Kit.muted,
            fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 6.dp),
        )
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Fewer columns when the font is scaled up, between 1 and 4.
            val swatchWidthDp = 76f * LocalDensity.current.fontScale.coerceAtLeast(1f)
            // Example: 360dp wide at font scale 1 gives 360/76 ≈ 4.7, truncated to 4. At scale 1.5
            // the swatch is 114dp, and 360/114 ≈ 3.2 gives 3. A scale below 1 is raised to 1, so
            // swatches never shrink under 76dp. An unbounded width becomes Int.MAX_VALUE after
            // toInt and is clamped to 4.
            val columns = (maxWidth.value / swatchWidthDp).toInt().coerceIn(1, 4)
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                FaceColor.entries.chunked(columns).forEach { rowColors ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        rowColors.forEach { color ->
                            val isSelected = color == selected
                            // The preview depends on personaColor, so the same entry can show a
                            // different colour for a different persona.
                            val preview = Color(color.resolve(personaColor))
                            // A selected swatch gets a thicker border in its own preview colour
                            // and a faint tint of it, while the others use a fixed dark fill and
                            // Kit.edge. Tapping the swatch that is already selected still calls
                            // onPick.
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = 76.dp)
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(if (isSelected) preview.copy(alpha = 0.1f) else Color(0xFF0A1218))
                                    .border(
                                        if (isSelected) 2.dp else 1.dp,
                                        if (isSelected) preview else Kit.edge,
                                        RoundedCornerShape(14.dp),
                                    )
                                    .selectable(selected = isSelected, role = Role.RadioButton) { onPick(color) }
                                    .padding(horizontal = 3.dp, vertical = 10.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Box(
                                    modifier = Modifier.size(26.dp).background(preview, CircleShape),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    if (isSelected) {
                                        // The check carries no content description because the
                                        // selectable modifier already exposes the selected state.
                                        Icon(
                                            Icons.Rounded.Check,
                                            contentDescription = null,
                                            tint = Color(0xFF07131B),
                                            modifier = Modifier.size(17.dp),
                                        )
                                    }
                                }
                                Text(
                                    color.displayName,
                                    color = Color.White.copy(alpha = if (isSelected) 1f else 0.85f),
                                    fontSize = 12.sp,
                                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                                    textAlign = TextAlign.Center,
                                )
                            }
                        }
                        // The spacers take the same weight as the swatches, so a short last row
                        // keeps its cells as wide as those in full rows. With 4 columns and 1
                        // leftover entry, 3 spacers are added.
                        repeat(columns - rowColors.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}
