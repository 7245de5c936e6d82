package online.telderia.floravivo.face

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.camera.core.ImageProxy

/**
 * CameraX frame → upright [Bitmap], deterministically. Rotation is taken from CameraX's reported
 * `imageInfo`, never sniffed from the buffer geometry, whose width carries row padding.
 *
 *  - [toUprightBitmap]: rotated upright, optionally mirrored horizontally.
 *  - [toFaceLoopBitmap] / [uprightToFaceLoop]: upright, mirrored, then rotated 180°.
 */
object CameraImage {

    /** Full-frame conversion: rotation correction plus optional horizontal mirror. */
    fun toUprightBitmap(image: ImageProxy, mirror: Boolean): Bitmap =
        convert(image, mirror, faceLoop = false)

    /** Upright conversion with mirror, then rotated 180°. */
    fun toFaceLoopBitmap(image: ImageProxy): Bitmap =
        convert(image, mirror = true, faceLoop = true)

    private fun convert(image: ImageProxy, mirror: Boolean, faceLoop: Boolean): Bitmap {
        val plane = image.planes[0]
        val buffer = plane.buffer
        val pixelStride = plane.pixelStride
        // Bytes per row beyond the visible pixels. Example: width 640, pixelStride 4, rowStride
        // 2816 gives 256 bytes, so 64 extra pixels and a 704-wide raw bitmap.
        val rowPad = plane.rowStride - image.width * pixelStride
        // Allocate the padded width; the wrapping bitmap is cropped back to image.width,
        // so pixels never shift and the padding decodes but is never shown.
        val raw = Bitmap.createBitmap(
            image.width + rowPad / pixelStride.coerceAtLeast(1),
            image.height,
            Bitmap.Config.ARGB_8888,
        )
        // Start the copy from the first byte even if something already read from the buffer.
        buffer.rewind()
        raw.copyPixelsFromBuffer(buffer)
        // Cropping is skipped when rows carry no padding, so no extra bitmap is made.
        val cropped = if (raw.width != image.width) Bitmap.createBitmap(raw, 0, 0, image.width, image.height) else raw

        return transform(cropped, image.imageInfo.rotationDegrees, mirror, faceLoop)
    }

    /** The transform chain as a pure function: rotate, optionally mirror, optionally rotate 180°. */
    internal fun transform(src: Bitmap, rotation: Int, mirror: Boolean, faceLoop: Boolean): Bitmap {
        // post* calls apply in the order written. The rotation upright comes first, then any
        // mirror, then any 180° turn. A horizontal mirror followed by 180° nets to a vertical
        // flip.
        val matrix = Matrix().apply {
            postRotate(rotation.toFloat())
            if (mirror) postScale(-1f, 1f)
            if (faceLoop) postRotate(180f)
        }
        // createBitmap shifts the transformed bounds back to the origin, so mirroring about x=0
        // needs no manual translate. Passing true filters the output.
        return Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
    }

    /** 180° rotation. */
    fun rotate180(src: Bitmap): Bitmap =
        Bitmap.createBitmap(src, 0, 0, src.width, src.height, Matrix().apply { postRotate(180f) }, true)

    /** Upright full frame → the face-loop frame (mirror + 180°) — the step [toFaceLoopBitmap]
     *  applies internally, for already-converted upright frames. */
    fun uprightToFaceLoop(src: Bitmap): Bitmap = transform(src, 0, mirror = true, faceLoop = true)

}
