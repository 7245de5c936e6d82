/*
 * Decodes an image file in two passes, reading only its bounds first, then pixels at a
 * power-of-two sample size.
 */
package online.telderia.floravivo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/** Decode board art, downsampled until neither side exceeds 1536 px; null on failure. */
internal fun decodeBoardArt(file: File): Bitmap? = runCatching {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // This pass fills only outWidth and outHeight; an unreadable file leaves them out of range, so
    // require throws and the result is null.
    BitmapFactory.decodeFile(file.absolutePath, bounds)
    require(bounds.outWidth in 1..32_768 && bounds.outHeight in 1..32_768)
    val long = 1_536
    var sample = 1
    // Example: 4000x3000 ends at sample 4, since 4000/2 = 2000 still exceeds 1536.
    while (bounds.outWidth / sample > long || bounds.outHeight / sample > long) sample *= 2
    BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
}.getOrNull()
