package online.telderia.floravivo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlin.ranges.coerceIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val PDF_MAX_PX: Int = 4096
private const val PDF_RENDER_LONG_PX: Int = 2200

private val FloraBg = Color(0xFF04080C)
internal val FloraCyan = Color(0xFF34E0E8)
private val FloraAmber = Color(0xFFFFD56B)
private val FloraSurface = Color(0xFF0E1A22)

/**
 * Full-screen "Show" viewer for images and PDFs.
 *
 * Layout, top to bottom: a top bar with the show title and a Done button; the content
 * area which renders by file type — a pinch-zoom / pan / double-tap-reset bitmap for
 * images, a PDF page pager for PDFs, or a loading / failure note for the rest; and a
 * bottom hint describing the gestures available.
 *
 * Threading: image decoding runs off the main thread via [withContext]. PDF
 * open/render/close run through [PdfPageWorker], which posts its results back to the
 * main thread for Compose.
 *
 * Gesture architecture: each zoomable content kind ([ZoomableImage], [PdfPager]) owns
 * its own scale + offset state and applies them through a single [graphicsLayer] on
 * the rendered bitmap. A pinch transform gesture combines zoom + pan. Pan offsets are
 * clamped so the image can't drift entirely off-screen. For images, a double-tap
 * resets scale back to 1x and offset back to zero via a separate pointerInput modifier.
 *
 * @param state What to show — Loading, ImageReady, PdfReady, or Failed.
 * @param onDismiss Called by the Done button.
 * @param modifier Standard Compose modifier for the root surface.
 */
@Composable
fun ShowViewer(
    state: DisplayState,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clipping the root keeps zoomed content from drawing over the system area outside the viewer.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(FloraBg)
            .clipToBounds(),
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // ── Top bar: show title + Done ────────────────────
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Seventy percent width leaves the rest of the row for the Done button. Long
                // titles wrap to two lines, then ellipsize.
                Text(
                    text = titleOf(state),
                    color = FloraCyan,
                    fontSize = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    modifier = Modifier.fillMaxWidth(0.7f),
                )
                Button(
                    onClick = onDismiss,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = FloraCyan,
                        contentColor = FloraBg,
                    ),
                    shape = RoundedCornerShape(20.dp),
                ) { Text("Done") }
            }

            // ── Content area ──────────────────────────────────
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(horizontal = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                when (state) {
                    is DisplayState.Loading -> LoadingNote()
                    is DisplayState.ImageReady -> ZoomableImage(state.file)
                    is DisplayState.PdfReady -> PdfPager(state.file)
                    is DisplayState.Failed -> FailedNote(state.reason)
                }
            }

            // ── Hint ──────────────────────────────────────────
            Text(
                text = hintOf(state),
                color = Color.White.copy(alpha = 0.4f),
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            )
        }
    }
}

/** Pull the title field off whichever [DisplayState] branch is active. */
private fun titleOf(s: DisplayState): String = when (s) {
    is DisplayState.Loading -> s.title
    is DisplayState.ImageReady -> s.title
    is DisplayState.PdfReady -> s.title
    is DisplayState.Failed -> s.title
}

/** A one-line instruction describing the gestures currently supported. */
private fun hintOf(s: DisplayState): String = when (s) {
    is DisplayState.ImageReady -> "Pinch to zoom · drag to pan · double-tap to reset · Done to return"
    is DisplayState.PdfReady -> "Pinch to zoom · swipe pages with the arrows · Done to return"
    is DisplayState.Loading -> "Fetching…"
    is DisplayState.Failed -> "Tap Done to go back to Flora"
}

/** Centered loading note shown while content is being fetched or decoded. */
@Composable
private fun LoadingNote() {
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(color = FloraCyan)
        Text(
            text = "Loading what I want to show you…",
            color = FloraCyan.copy(alpha = 0.8f),
            fontSize = 14.sp,
        )
    }
}

/** Failure card showing [reason]. */
@Composable
private fun FailedNote(reason: String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .fillMaxWidth(0.85f)
            .clip(RoundedCornerShape(16.dp))
            .background(FloraSurface)
            .padding(24.dp),
    ) {
        Text(
            text = "I couldn't load that.",
            color = FloraAmber,
            fontSize = 16.sp,
        )
        Text(
            text = reason,
            color = Color.White.copy(alpha = 0.6f),
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Hard ceiling on the longest edge of any image we hand to [Image]. Larger sources
 * are downsampled by a power of two on decode until the result fits this box.
 */
private const val MAX_IMAGE_DIM: Int = 3000

/** Zoom ceiling for the pinch gestures. */
private const val MAX_ZOOM: Float = 6f

// ── Zoomable image ─────────────────────────────────────────────────────────

/**
 * Render [file] as a pinch-zoom / pan / double-tap-reset [Image]. Decodes the file's
 * bitmap off the main thread on first composition (or when the [file] key changes),
 * downsamples via [decodeDownsampled] so very large sources stay within
 * [MAX_IMAGE_DIM], and exposes the zoom + offset via a single combined [graphicsLayer].
 *
 * Gesture wiring uses two pointerInput modifiers — one for the transform gestures
 * (pinch + pan), one for the double-tap reset.
 *
 * @param file The image file to render. UI keys the decoder on this — composing with
 *   a new file triggers a fresh decode + reset of zoom / offset.
 */
@Composable
private fun ZoomableImage(file: File) {
    val bitmap = remember(file) { mutableStateOf<Bitmap?>(null) }
    val failed = remember(file) { mutableStateOf(false) }
    // A new file cancels this effect. Because withContext is cancellable, a stale decode result is
    // never written into the new file's state.
    LaunchedEffect(file) {
        // Off-thread so the UI doesn't stall on a multi-megapixel decode.
        val decoded = withContext(Dispatchers.Default) { zoomableImageDecode(file) }
        bitmap.value = decoded
        // Only a null result sets failed. The bitmap stays null, so the check below shows the
        // failure note rather than the loading note.
        if (decoded == null) failed.value = true
    }

    val b = bitmap.value
    if (failed.value || b == null) {
        if (failed.value) FailedNote("That image couldn't be decoded.") else LoadingNote()
        return
    }

    // Per-content zoom / pan state — keyed on [file] so a different image starts fresh.
    val scale = remember(file) { mutableStateOf(1f) }
    val offset = remember(file) { mutableStateOf(Offset.Zero) }

    // The transform-gesture handler: pinch zooms, pan moves the zoomed image.
    val transformModifier = Modifier.pointerInput(file) {
        detectTransformGestures { _, pan, zoom, _ ->
            scale.value = (scale.value * zoom).coerceIn(1f, MAX_ZOOM)
            if (scale.value > 1f) {
                // With the layer scaled about its centre, each side overhangs the box by size ×
                // (scale − 1) / 2. A 1000 px wide box at 3x allows ±1000 px of x offset. That
                // keeps the box edge from moving past the scaled content's edge.
                val maxOffsetX = (size.width * (scale.value - 1f)) / 2f
                val maxOffsetY = (size.height * (scale.value - 1f)) / 2f
                offset.value = Offset(
                    x = (offset.value.x + pan.x).coerceIn(-maxOffsetX, maxOffsetX),
                    y = (offset.value.y + pan.y).coerceIn(-maxOffsetY, maxOffsetY),
                )
            } else {
                // At exactly 1x there is no overhang to pan into, so any leftover offset is
                // cleared. Pinching back to 1x re-centres the image.
                offset.value = Offset.Zero
            }
        }
    }
    // The double-tap-to-reset handler, in its own pointerInput.
    val tapModifier = Modifier.pointerInput(file) {
        // Resetting scale and offset together puts the image back to its fitted, centred state in
        // one step.
        detectDoubleTapToReset {
            scale.value = 1f
            offset.value = Offset.Zero
        }
    }

    // clipToBounds comes before the gesture modifiers so the scaled layer can't paint outside the
    // content area. The transform and double-tap detectors each see the same pointer events.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clipToBounds()
            .then(transformModifier)
            .then(tapModifier),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            bitmap = b.asImageBitmap(),
            contentDescription = "Shown image",
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer(
                    scaleX = scale.value,
                    scaleY = scale.value,
                    translationX = offset.value.x,
                    translationY = offset.value.y,
                ),
        )
    }
}

// ── PDF pager ──────────────────────────────────────────────────────────────

/**
 * Open [file] via [PdfDoc], render the requested page on a [PdfPageWorker], and
 * present the result with the same pinch-zoom / pan behavior as [ZoomableImage].
 * Previous / Next buttons at the bottom swap the page index, resetting the zoom
 * state on every page change.
 *
 * A PDF that can't be opened, or a page that can't be rendered, surfaces as a
 * Failed note replacing the whole box.
 *
 * @param file The PDF file to render. UI keys the open / render on this — pinch
 *   state resets on file change AND on page change.
 */
@Composable
private fun PdfPager(file: File) {
    val page = remember(file) { mutableIntStateOf(0) }
    val pageCount = remember(file) { mutableIntStateOf(0) }
    val pageBitmap = remember(file) { mutableStateOf<Bitmap?>(null) }
    val openError = remember(file) { mutableStateOf(false) }
    val renderError = remember(file) { mutableStateOf(false) }
    val opened = remember(file) { mutableStateOf(false) }

    // Document access runs on the worker; its results are posted back to the main thread.
    val worker = remember(file) {
        // postMain runs worker results on this main-thread handler, where Compose state writes
        // belong. check throws if the handler refuses the post.
        val onMainHandler = Handler(Looper.getMainLooper())
        PdfPageWorker(
            openDocument = { PdfDoc.open(file) },
            pageCount = { it.pageCount },
            renderPage = { doc, pageIndex -> doc.renderPage(pageIndex) },
            closeDocument = { it.close() },
            releaseResult = { it.recycle() },
            dispatchResult = { task -> check(onMainHandler.post { task() }) },
        )
    }

    // One open per worker, so once per file. Disposal closes the document when the file changes or
    // the pager leaves composition.
    DisposableEffect(worker) {
        // A missing or non-positive page count counts as an open failure.
        worker.open { count ->
            openError.value = count == null || count <= 0
            pageCount.intValue = count ?: 0
            // The render effect is keyed on this flag, so no page render starts before the open
            // callback has run.
            opened.value = !openError.value  // Hold off on render until open succeeds.
        }
        onDispose { worker.close() }
    }

    // Render the current page on the worker. Re-runs when the page index flips or
    // the document transitions from not-opened to opened. A page that fails to
    // render transitions straight to renderError so the Failed branch fires.
    DisposableEffect(worker, opened.value, page.intValue) {
        // Clearing the bitmap first makes each page change show the loading note until the worker
        // posts the new page.
        pageBitmap.value = null
        renderError.value = false
        // Before the document is open there is nothing to cancel, so disposal is a no-op.
        val cancel: () -> Unit = if (opened.value) {
            worker.render(page.intValue) { b ->
                pageBitmap.value = b
                // A null page bitmap is a render failure. It clears again on the next run of this
                // effect.
                renderError.value = b == null
            }
        } else {
            {}
        }
        onDispose { cancel() }
    }

    // Open failure is checked first, since a failed open never starts a render.
    if (openError.value) {
        FailedNote("That PDF couldn't be opened.")
        return
    }
    if (renderError.value) {
        FailedNote("That PDF page couldn't be rendered.")
        return
    }

    val b = pageBitmap.value
    if (b == null) {
        LoadingNote()
        return
    }

    // Per-page zoom state so flipping pages drops the previous zoom / offset.
    val scale = remember(file) { mutableStateOf(1f) }
    val offset = remember(file) { mutableStateOf(Offset.Zero) }
    // Scale and offset are remembered per file. This effect puts them back to identity each time
    // the page index changes.
    LaunchedEffect(page.intValue) { scale.value = 1f; offset.value = Offset.Zero }

    // Also keyed on the page, so a gesture in progress during a page flip is dropped instead of
    // carrying into the new page.
    val transformModifier = Modifier.pointerInput(file, page.intValue) {
        detectTransformGestures { _, pan, zoom, _ ->
            scale.value = (scale.value * zoom).coerceIn(1f, MAX_ZOOM)
            if (scale.value > 1f) {
                val maxOffsetX = (size.width * (scale.value - 1f)) / 2f
                val maxOffsetY = (size.height * (scale.value - 1f)) / 2f
                offset.value = Offset(
                    x = (offset.value.x + pan.x).coerceIn(-maxOffsetX, maxOffsetX),
                    y = (offset.value.y + pan.y).coerceIn(-maxOffsetY, maxOffsetY),
                )
            } else {
                offset.value = Offset.Zero
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clipToBounds()
                .then(transformModifier),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                bitmap = b.asImageBitmap(),
                contentDescription = "PDF page ${page.intValue + 1}",
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer(
                        scaleX = scale.value,
                        scaleY = scale.value,
                        translationX = offset.value.x,
                        translationY = offset.value.y,
                    ),
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedButton(
                onClick = { if (page.intValue > 0) page.intValue -= 1 },
                enabled = page.intValue > 0,
            ) { Text("<") }
            Text(
                text = "Page ${page.intValue + 1} of ${pageCount.intValue}",
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 13.sp,
            )
            OutlinedButton(
                onClick = { if (page.intValue < pageCount.intValue - 1) page.intValue += 1 },
                enabled = page.intValue < pageCount.intValue - 1,
            ) { Text(">") }
        }
    }
}

/**
 * Decode [file] into a [Bitmap] capped at [maxDim] pixels on the long edge. Reads
 * the file's intrinsic dimensions via [BitmapFactory.Options.inJustDecodeBounds],
 * picks a power-of-two [BitmapFactory.Options.inSampleSize] so the decoded buffer
 * fits the cap, then does the real decode at the downsampled size and returns the
 * resulting [Bitmap].
 *
 * @return The decoded bitmap, or null if [file] isn't a recognized image / the
 *   decode failed.
 */
internal fun decodeDownsampled(file: File, maxDim: Int): Bitmap? {
    return try {
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        // A bounds-only decode returns no bitmap and only fills outWidth / outHeight. A file
        // BitmapFactory can't read leaves them non-positive, so we stop here before sizing
        // anything.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val longEdge = maxOf(bounds.outWidth, bounds.outHeight)
        var sample = 1
        // Bump sample by powers of two until the long edge fits the cap.
        while (longEdge / sample > maxDim) sample *= 2
        val decode = BitmapFactory.Options().apply {
            inSampleSize = sample
            // ARGB_8888 is 4 bytes per pixel, so a 2250×1500 result holds about 13.5 MB.
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        BitmapFactory.decodeFile(file.absolutePath, decode)
    } catch (e: Throwable) {
        null
    }
}

/** Calls [onReset] on every double tap. */
private suspend fun PointerInputScope.detectDoubleTapToReset(onReset: () -> Unit) {
    detectTapGestures(onDoubleTap = { onReset() })
}
