/*
 * Renders the face-canvas screen from FloraUiState.faceCanvas, stacking the face header, two rows
 * of buttons and the drawing board in a column, or putting header and buttons in a scrolling side
 * column when the area is wide. Button taps go straight to the caller's callbacks. BoardArt draws
 * a decoded image, the content's shapes on a 100-unit grid, and the finished ink strokes. Live
 * finger drags build a stroke in normalized 0..1 coordinates, which is sent through onStroke with
 * the content revision when the drag ends. Drawing input is turned off while speaking, busy or
 * with the microphone open.
 */
package online.telderia.floravivo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Face-canvas mode: face header, talk and drawing controls, and the canvas board. */
@Composable
fun FaceCanvasView(
    state: FloraUiState,
    onTalk: () -> Unit,
    onStop: () -> Unit,
    onBack: () -> Unit,
    onDraw: () -> Unit,
    onUndo: () -> Unit,
    onClear: () -> Unit,
    onStroke: (List<Pair<Float, Float>>, Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // When there is no face-canvas content, the composable returns early and emits nothing.
    val faceCanvas = state.faceCanvas ?: return
    val accent = Color(0xFF8DE3C3)
    // Any of these three flags counts as busy, and CanvasBody receives the inverse, so strokes can
    // only be drawn when all three are false.
    val busy = state.speaking || state.busy || state.micOpen
    // Controls column width grows with font scale, but never shrinks below the 1x size.
    val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    BoxWithConstraints(
        modifier
            .clip(RoundedCornerShape(24.dp))
            .background(Color(0xFF101D27))
            .border(1.dp, accent.copy(alpha = 0.45f), RoundedCornerShape(24.dp))
            .padding(12.dp)
    ) {
        // Wide means the width is more than 1.4 times the height; for example, 700x400dp is wide
        // because 700 > 560, but 500x400dp is not.
        val wide = maxWidth > maxHeight * 1.4f
        // The smaller of the two limits wins; with fontScale 1.3 and maxWidth 500dp, 260dp and
        // 225dp give 225dp, so the controls never take more than 45% of the width.
        val controlsWidth = minOf(200.dp * fontScale, maxWidth * 0.45f)
        if (wide) {
            Row(Modifier.fillMaxSize()) {
                Column(
                    Modifier
                        .width(controlsWidth)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState()),
                ) {
                    Header(wide, state, faceCanvas, accent)
                    Controls(onTalk, state, onStop, onBack, accent, wide, onDraw, onUndo, faceCanvas, onClear)
                }
                // The canvas gets all the width left after the fixed-width controls column, and
                // the inverse of busy turns its drawing input on or off.
                CanvasBody(faceCanvas, !busy, onStroke, Modifier.weight(1f).fillMaxHeight().padding(start = 10.dp))
            }
        } else {
            Column(Modifier.fillMaxSize()) {
                Header(wide, state, faceCanvas, accent)
                Controls(onTalk, state, onStop, onBack, accent, wide, onDraw, onUndo, faceCanvas, onClear)
                // Header and controls take their natural height, and weight(1f) gives the canvas
                // whatever height remains.
                CanvasBody(faceCanvas, !busy, onStroke, Modifier.weight(1f).fillMaxWidth())
            }
        }
    }
}

@Composable
private fun Header(wide: Boolean, state: FloraUiState, content: FaceCanvasContent, accent: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The face shrinks from 64dp to 40dp in the wide layout to fit the narrow controls column.
        Box(Modifier.size(if (wide) 40.dp else 64.dp)) {
            FloraFace(
                state.mood,
                state.speaking,
                Modifier,
                state.gazeTarget,
                state.personaColor,
                state.personaEnergy,
                state.faceDim,
                state.facePack,
                state.faceColor,
            )
        }
        Column(Modifier.weight(1f)) {
            Text(content.title, color = Color.White, fontSize = if (wide) 16.sp else 20.sp, maxLines = 2)
            // While drawing, the subtitle shows how many ink strokes exist against a fixed 64 next
            // to it.
            Text(if (content.drawing) "Finger drawing · ${content.ink.size}/64" else "Face canvas", color = accent, fontSize = 12.sp)
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Controls(
    onTalk: () -> Unit,
    state: FloraUiState,
    onStop: () -> Unit,
    onBack: () -> Unit,
    accent: Color,
    wide: Boolean,
    onDraw: () -> Unit,
    onUndo: () -> Unit,
    content: FaceCanvasContent,
    onClear: () -> Unit,
) {
    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Talk is disabled while the keyboard is visible; Stop, Back, Draw and Clear are always
        // enabled.
        TextButton(onClick = onTalk, enabled = !state.keyboardVisible) {
            Text("Talk", color = accent, maxLines = 1, softWrap = false)
        }
        TextButton(onClick = onStop) {
            Text("Stop", maxLines = 1, softWrap = false)
        }
        TextButton(onClick = onBack) {
            Text(if (wide) "Face" else "Back to face", color = accent, maxLines = 1, softWrap = false)
        }
    }
    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = onDraw) {
            Text("Draw", color = accent, maxLines = 1, softWrap = false)
        }
        // Undo is enabled only when there is at least one finished ink stroke.
        TextButton(onClick = onUndo, enabled = content.ink.isNotEmpty()) {
            Text("Undo", color = accent, maxLines = 1, softWrap = false)
        }
        TextButton(onClick = onClear) {
            Text("Clear", color = accent, maxLines = 1, softWrap = false)
        }
    }
}

@Composable
private fun CanvasBody(
    content: FaceCanvasContent,
    enabled: Boolean,
    onStroke: (List<Pair<Float, Float>>, Int) -> Unit,
    modifier: Modifier,
) {
    // With nothing to draw (not drawing, no shapes, no image), only the text is shown, filling the
    // given area and scrolling.
    if (!content.drawing && content.shapes.isEmpty() && content.image == null) {
        Text(
            content.text,
            modifier.verticalScroll(rememberScrollState()),
            color = Color(0xFFE8F5F0),
            fontSize = 24.sp,
            lineHeight = 34.sp,
        )
        return
    }
    BoxWithConstraints(modifier) {
        val wide = maxWidth > maxHeight * 1.4f
        // Board and text sit side by side only when the area is wide, drawing is off and there is
        // non-blank text; otherwise the text sits under the board, capped at 96dp high.
        if (wide && !content.drawing && content.text.isNotBlank()) {
            Row(Modifier.fillMaxSize()) {
                BoardArt(content, enabled, onStroke, Modifier.weight(1f).fillMaxHeight())
                Text(
                    content.text,
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .padding(start = 12.dp)
                        .verticalScroll(rememberScrollState()),
                    color = Color(0xFFE8F5F0),
                    fontSize = 18.sp,
                    lineHeight = 26.sp,
                )
            }
        } else {
            Column(Modifier.fillMaxSize()) {
                BoardArt(content, enabled, onStroke, Modifier.weight(1f).fillMaxWidth())
                if (content.text.isNotBlank()) {
                    Text(
                        content.text,
                        Modifier
                            .fillMaxWidth()
                            .heightIn(max = 96.dp)
                            .verticalScroll(rememberScrollState()),
                        color = Color(0xFFE8F5F0),
                        fontSize = 16.sp,
                    )
                }
            }
        }
    }
}

@Composable
private fun BoardArt(
    content: FaceCanvasContent,
    enabled: Boolean,
    onStroke: (List<Pair<Float, Float>>, Int) -> Unit,
    modifier: Modifier,
) {
    // The keys reset the in-progress stroke whenever drawing mode, enablement or revision changes,
    // so a half-drawn stroke from an older state is dropped.
    var stroke by remember(content.drawing, enabled, content.revision) { mutableStateOf(listOf<Pair<Float, Float>>()) }
    // The pointerInput block below is restarted only by its keys, so this keeps it calling the
    // newest onStroke lambda without restarting the gesture detector.
    val currentOnStroke by rememberUpdatedState(onStroke)
    val imagePath = content.image
    // Both image states are keyed on the path, so switching images clears the old bitmap and the
    // old failure flag right away.
    val imageBitmap = remember(imagePath) { mutableStateOf<Bitmap?>(null) }
    val imageFailed = remember(imagePath) { mutableStateOf(false) }
    // Decoding runs on Dispatchers.Default to keep it off the main thread;
    // BitmapFactory.decodeFile returns null when decoding fails, which sets the failure flag, and
    // a null path leaves both states at their initial values.
    LaunchedEffect(imagePath) {
        val path = imagePath ?: return@LaunchedEffect
        imageBitmap.value = withContext(Dispatchers.Default) { BitmapFactory.decodeFile(path.absolutePath) }
        imageFailed.value = imageBitmap.value == null
    }
    // The label texts are joined into the canvas's accessibility description; for labels "sun" and
    // "tree" under title "Sky", it reads "Sky. sun. tree".
    val labels = content.shapes.filter { it.type == "label" }
    val summary = labels.joinToString(". ") { it.text }
    BoxWithConstraints(modifier, Alignment.Center) {
        // The board is a square sized to the shorter side and centered, so the 100-unit shape grid
        // has the same scale on both axes.
        val side = minOf(maxWidth, maxHeight)
        Box(
            Modifier
                .size(side)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFF071119))
        ) {
            imageBitmap.value?.let { bitmap ->
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = content.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
            if (imageFailed.value) {
                Text("That image couldn’t be decoded.", Modifier.align(Alignment.Center), color = Color.White)
            }
            // The canvas is drawn on top of the image, so shapes and ink overlay the picture.
            Canvas(
                Modifier
                    .fillMaxSize()
                    .semantics { contentDescription = content.title + ". " + summary }
                    .pointerInput(
                        content.drawing,
                        enabled,
                        content.revision,
                    ) {
                        // When drawing is disabled, the block ends without a detector, so drags
                        // are ignored; the keys restart it when this changes. Points are divided
                        // by the canvas size, and on drag end the stroke goes out with the
                        // revision this block was keyed on before being cleared.
                        if (!enabled || !content.drawing) return@pointerInput
                        // Collect drag points normalized to the board size as the in-progress stroke.
                        detectDragGestures(
                            onDragStart = { offset ->
                                stroke = listOf(offset.x / size.width to offset.y / size.height)
                            },
                            onDrag = { change, _ ->
                                stroke = stroke + (change.position.x / size.width to change.position.y / size.height)
                            },
                            onDragEnd = {
                                currentOnStroke(stroke, content.revision)
                                stroke = emptyList()
                            },
                        )
                    }
            ) {
                // Shape coordinates are in hundredths of the shorter side; on a 400px board, unit
                // is 4, so a shape at x=50 lands at 200px.
                val unit = size.minDimension / 100f
                val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                labelPaint.textSize = 4.5f * unit
                // Unrecognized color names fall back to the same mint used for the accent and the
                // ink.
                content.shapes.forEach { shape ->
                    val color = when (shape.color) {
                        "pink" -> Color(0xFFFF9FBB)
                        "lavender" -> Color(0xFFCFACFF)
                        "blue" -> Color(0xFF90C8FF)
                        "white" -> Color.White
                        "gold" -> Color(0xFFF9D27D)
                        else -> Color(0xFF8DE3C3)
                    }
                    val start = Offset(shape.x * unit, shape.y * unit)
                    // The when has no else branch, so shapes of an unrecognized type are not
                    // drawn. Lines end at (x2, y2), circles are centered on (x, y), and rects use
                    // (x2 - x, y2 - y) as their size.
                    when (shape.type) {
                        "line" -> drawLine(color, start, Offset(shape.x2 * unit, shape.y2 * unit), strokeWidth = 0.6f * unit, cap = StrokeCap.Round)
                        "circle" -> drawCircle(color, shape.radius * unit, start, style = Stroke(width = 0.6f * unit))
                        "rect" -> drawRect(color, start, Size(shape.x2 - shape.x, shape.y2 - shape.y) * unit, style = Stroke(width = 0.6f * unit))
                        "label" -> {
                            labelPaint.color = color.toArgb()
                            // Shrink the label below its 4.5-unit size so it fits the board's width.
                            val measured = labelPaint.measureText(shape.text)
                            // The available width runs from the label's start to one unit before
                            // the right edge, with a minimum of one unit when the start lies near
                            // or past the edge.
                            val available = (size.width - start.x - unit).coerceAtLeast(unit)
                            // Text is measured at the 4.5-unit base size and then scaled to fit;
                            // with unit 4 (18px), a 300px width and 196px available, the size
                            // becomes 18 * 196 / 300 ≈ 11.8px. The cap means text is never
                            // enlarged.
                            labelPaint.textSize = (4.5f * unit * (available / measured.coerceAtLeast(1f))).coerceAtMost(4.5f * unit)
                            // The baseline y is raised to at least the text size, so a label
                            // placed near the top is not drawn above the board.
                            drawContext.canvas.nativeCanvas.drawText(
                                shape.text,
                                start.x,
                                start.y.coerceAtLeast(labelPaint.textSize),
                                labelPaint,
                            )
                            // Restoring the base size means the next label is measured at 4.5
                            // units, not at a size shrunk for an earlier label.
                            labelPaint.textSize = 4.5f * unit
                        }
                    }
                }
                (content.ink + listOf(stroke)).forEach { points ->
                    for (i in 1 until points.size) {
                        // Finished ink and the live stroke are scaled back from 0..1 to pixels and
                        // joined segment by segment, so a stroke with a single point draws
                        // nothing.
                        drawLine(
                            Color(0xFF8DE3C3),
                            Offset(points[i - 1].first * size.width, points[i - 1].second * size.height),
                            Offset(points[i].first * size.width, points[i].second * size.height),
                            strokeWidth = 3.dp.toPx(),
                            cap = StrokeCap.Round,
                        )
                    }
                }
            }
        }
    }
}
