package online.telderia.floravivo

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Shared colours and shapes for screens and components. */
object Kit {
    val Bg = Color(0xFF04080C)
    val Surface = Color(0xFF0E1A22)
    val SurfaceHi = Color(0xFF15252F)
    /**
     * These whites carry reduced alpha, so they tint whatever lies beneath instead of being fixed
     * greys.
     */
    val Line = Color.White.copy(alpha = 0.07f)
    val Text = Color.White.copy(alpha = 0.94f)
    val Muted = Color.White.copy(alpha = 0.64f)
    val Edge = Color.White.copy(alpha = 0.42f)
    val Cyan = Color(0xFF34E0E8)
    val Amber = Color(0xFFFFD56B)
    val Good = Color(0xFF3DDC84)
    val Danger = Color(0xFFFF7B7B)
    /** Standard grouped-card corner radius. */
    val GroupShape = RoundedCornerShape(20.dp)
}
