package online.telderia.floravivo

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import java.io.File

/**
 * A null from decodeDownsampled passes through, so callers must handle a missing thumbnail.
 */
internal fun loadWorldThumb(file: File): ImageBitmap? =
    decodeDownsampled(file, 320)?.asImageBitmap()
