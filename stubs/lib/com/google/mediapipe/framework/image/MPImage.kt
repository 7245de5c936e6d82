// Stand-in for MediaPipe's MPImage and BitmapImageBuilder (tasks-vision is not served by any registry).
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

class MPImage internal constructor(val bitmap: Bitmap) : AutoCloseable {
    override fun close() {}
}

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build() = MPImage(bitmap)
}
