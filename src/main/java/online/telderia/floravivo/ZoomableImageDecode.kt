package online.telderia.floravivo

import android.graphics.Bitmap

import java.io.File

/** Downsampling bound used when decoding an image for the pinch-zoom sheet. */
internal const val ZOOMABLE_IMAGE_MAX_SIDE = 3000

/**
 * A null from decodeDownsampled is passed through unchanged.
 */
internal fun zoomableImageDecode(file: File): Bitmap? =
    decodeDownsampled(file, ZOOMABLE_IMAGE_MAX_SIDE)
