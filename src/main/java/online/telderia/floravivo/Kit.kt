/*
 * Holds the app's fixed colour palette and the corner shape for grouped cards. The line, text,
 * muted and edge colours are white at different alphas, so their final shade depends on what they
 * are drawn over.
 */
package online.telderia.floravivo

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Shared colours and shapes for screens and components. */
object Kit {
    val bg = Color(0xFF04080C)
    val surface = Color(0xFF0E1A22)
    val surfaceHi = Color(0xFF15252F)
    val line = Color.White.copy(alpha = 0.07f)
    val text = Color.White.copy(alpha = 0.94f)
    val muted = Color.White.copy(alpha = 0.64f)
    val edge = Color.White.copy(alpha = 0.42f)
    val cyan = Color(0xFF34E0E8)
    val amber = Color(0xFFFFD56B)
    val good = Color(0xFF3DDC84)
    val danger = Color(0xFFFF7B7B)
    /** Standard grouped-card corner radius. */
    val groupShape = RoundedCornerShape(20.dp)
}
