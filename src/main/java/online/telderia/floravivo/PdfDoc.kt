/*
 * Opens a PDF file read-only and renders single pages to bitmaps with a white background.
 * Rendering and closing share one lock, so a render never runs on a renderer that close has
 * already released.
 */
package online.telderia.floravivo

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File

/** Renders PDF pages to bitmaps with the platform PdfRenderer. */
internal class PdfDoc private constructor(
    private val renderer: PdfRenderer,
    private val pfd: ParcelFileDescriptor,
) {
    val pageCount: Int = renderer.pageCount
    private val lock = Any()
    @Volatile private var closed = false

    companion object {
        /**
         * Any failure returns null. If the PdfRenderer constructor throws, the descriptor is
         * closed here because no PdfDoc owns it yet.
         */
        fun open(file: File): PdfDoc? = try {
            val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            var renderer: PdfRenderer? = null
            try {
                val created = PdfRenderer(pfd)
                renderer = created
                PdfDoc(created, pfd)
            } catch (error: Exception) {
                try {
                    renderer?.close()
                } catch (closeError: Exception) {
                }
                pfd.close()
                null
            }
        } catch (error: Exception) {
            null
        }
    }

    fun renderPage(index: Int): Bitmap? = synchronized(lock) {
        // A closed document or an out-of-range index gives null instead of throwing.
        if (closed || index !in 0 until pageCount) return null
        var rendered: Bitmap? = null
        try {
            renderer.openPage(index).use { page ->
                val scale = (2200f / maxOf(page.width, page.height)).coerceIn(0.05f, 3.0f)
                // The longest side is scaled toward 2200 px, with the factor kept in 0.05..3.0 and
                // each side kept in 1..4096. A 612x792 page gets a scale of about 2.78 and a
                // bitmap of about 1700x2200.
                val bitmap = Bitmap.createBitmap(
                    (page.width * scale).toInt().coerceIn(1, 4096),
                    (page.height * scale).toInt().coerceIn(1, 4096),
                    Bitmap.Config.ARGB_8888,
                )
                rendered = bitmap
                // Filled with white first, so areas the page does not paint come out white instead
                // of transparent.
                bitmap.eraseColor(Color.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            }
            rendered
        } catch (error: Throwable) {
            // A bitmap that was only partly produced is recycled, so callers only get finished
            // renders.
            rendered?.recycle()
            null
        }
    }
    /**
     * Safe to call twice. Each close error is swallowed, so the descriptor is still closed if
     * closing the renderer fails.
     */
    fun close(): Unit = synchronized(lock) {
        if (closed) return
        closed = true
        runCatching { renderer.close() }
        runCatching { pfd.close() }
    }
}
