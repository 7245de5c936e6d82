// Stand-in for ML Kit's InputImage (not served by any registry): holds the bitmap and its rotation.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    companion object {
        @JvmStatic fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap, rotationDegrees)
    }
}
