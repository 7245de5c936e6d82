/*
 * Turns a camera frame whose plane 0 holds encoded JPEG into a bounded, upright, downscaled JPEG.
 * The bytes are copied out, header-checked, decoded with power-of-two subsampling, rotated by the
 * frame's rotation, scaled so the longer side fits dimension, and recompressed into a stream that
 * throws once output passes maxBytes. GuardMediaPolicy then strips ICC profile segments, and on
 * success or failure every intermediate byte array is zeroed and every distinct bitmap recycled.
 */
package online.telderia.floravivo.guard

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ColorSpace
import android.graphics.Matrix
import androidx.camera.core.ImageProxy
import java.io.ByteArrayOutputStream

internal object GuardJpegEncoding {
    fun encode(proxy: ImageProxy, dimension: Int, quality: Int, maxBytes: Int): ByteArray? {
        val plane = proxy.planes[0].buffer
        val encodedByteCount = plane.remaining()
        // Empty planes and planes over 4 MiB return null before any copy is made.
        if (encodedByteCount !in 1..4 * 1024 * 1024) return null
        val encoded = ByteArray(encodedByteCount)
        plane.get(encoded)
        var source: Bitmap? = null
        var oriented: Bitmap? = null
        var scaled: Bitmap? = null
        try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                .also { BitmapFactory.decodeByteArray(encoded, 0, encoded.size, it) }
            // The bounds pass reads only the header, so sides over 8192 or more than 32 million
            // pixels are refused before a full decode.
            if (bounds.outWidth !in 1..8192 || bounds.outHeight !in 1..8192 ||
                bounds.outWidth.toLong() * bounds.outHeight > 32_000_000
            ) return null
            source = BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.ARGB_8888
                inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB)
                inSampleSize = 1
                // Doubles the sample size while the decoded long side would exceed twice
                // dimension: a 4000x3000 frame with dimension 1024 stops at 2 and decodes to
                // 2000x1500.
                while (maxOf(bounds.outWidth, bounds.outHeight) / inSampleSize > dimension * 2) inSampleSize *= 2
            }.let { BitmapFactory.decodeByteArray(encoded, 0, encoded.size, it) } ?: return null
            val bitmap = source
            oriented = Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.width, bitmap.height,
                Matrix().apply {
                    postRotate(proxy.imageInfo.rotationDegrees.toFloat())
                },
                true,
            )
            val bitmapToScale = oriented
            // Never upscales; for 2000x1500 and dimension 1024 the scale is 0.512, giving
            // 1024x768.
            val scale = minOf(1f, dimension / maxOf(bitmapToScale.width, bitmapToScale.height).toFloat())
            scaled = Bitmap.createScaledBitmap(
                bitmapToScale,
                (bitmapToScale.width * scale).toInt().coerceAtLeast(1),
                (bitmapToScale.height * scale).toInt().coerceAtLeast(1),
                true,
            )
            val scaledBitmap = scaled
            val buffer = object : ByteArrayOutputStream() {
                /** Rejects a byte that would grow the buffer past [maxBytes]. */
                override fun write(value: Int) {
                    // error throws IllegalStateException inside the stream write, so oversized
                    // output is never accumulated.
                    if (count >= maxBytes) error("JPEG exceeds limit")
                    super.write(value)
                }

                /** Rejects a chunk that would grow the buffer past [maxBytes]. */
                override fun write(bytes: ByteArray, offset: Int, length: Int) {
                    // Comparing length with the remaining room keeps count plus length from
                    // overflowing.
                    if (length > maxBytes - count) error("JPEG exceeds limit")
                    super.write(bytes, offset, length)
                }

                /** Zeroes the internal buffer before resetting it. */
                fun wipe() {
                    java.util.Arrays.fill(buf, 0)
                    reset()
                }
            }
            try {
                return if (scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, buffer)) {
                    val jpeg = buffer.toByteArray()
                    try {
                        GuardMediaPolicy.jpegWithoutEncoderColorProfile(jpeg)?.takeIf { it.size <= maxBytes }
                    } finally {
                        jpeg.fill(0)
                    }
                } else null
            } finally {
                buffer.wipe()
                buffer.close()
            }
        } finally {
            encoded.fill(0)
            // The create calls may hand back their input unchanged, so identity checks keep one
            // bitmap from being recycled twice.
            if (scaled != null && scaled !== oriented && scaled !== source) scaled.recycle()
            if (oriented != null && oriented !== source) oriented.recycle()
            source?.recycle()
        }
    }
}
