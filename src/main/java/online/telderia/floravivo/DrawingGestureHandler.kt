package online.telderia.floravivo

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Drag handler that records strokes on drawing board cells as points
 * normalized to 0..1 of the cell size.
 *
 * Does nothing unless drawing is enabled and the board is a drawing.
 */
internal class DrawingGestureHandler(
    private val board: FaceCanvasContent,
    private val drawingEnabled: Boolean,
    private val activeStroke: MutableState<List<Pair<Float, Float>>>,
    private val latestOnStroke: State<(List<Pair<Float, Float>>, Int) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Returning before detectDragGestures leaves drags on this cell unhandled, so nothing is
        // recorded.
        if (!board.drawing || !drawingEnabled) return
        detectDragGestures(
            onDragStart = { offset ->
                activeStroke.value = listOf(
                    (offset.x / size.width).coerceIn(0f, 1f) to
                        (offset.y / size.height).coerceIn(0f, 1f),
                )
            },
            onDragEnd = {
                latestOnStroke.value(activeStroke.value, board.revision)
                activeStroke.value = emptyList()
            },
            onDragCancel = { activeStroke.value = emptyList() },
        ) { change, _ ->
            change.consume()
            // A stroke keeps at most 256 points.
            if (activeStroke.value.size < 256) {
                // Divide by the current cell size and clamp, so drags past the edge stay within
                // 0..1.
                activeStroke.value += (change.position.x / size.width).coerceIn(0f, 1f) to
                    (change.position.y / size.height).coerceIn(0f, 1f)
            }
        }
    }
}
