// Stand-in for ML Kit face detection (not served by any registry). The detector finds no face:
// process() completes with an empty list.
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

class Face(
    val boundingBox: Rect,
    val trackingId: Int?,
    val leftEyeOpenProbability: Float?,
    val rightEyeOpenProbability: Float?,
    val headEulerAngleX: Float,
    val headEulerAngleY: Float,
)

class FaceDetectorOptions private constructor() {
    class Builder {
        fun setPerformanceMode(mode: Int) = this
        fun setLandmarkMode(mode: Int) = this
        fun setContourMode(mode: Int) = this
        fun setClassificationMode(mode: Int) = this
        fun setMinFaceSize(size: Float) = this
        fun enableTracking() = this
        fun build() = FaceDetectorOptions()
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val LANDMARK_MODE_NONE = 1
        const val CONTOUR_MODE_NONE = 1
        const val CLASSIFICATION_MODE_ALL = 2
    }
}

class FaceDetector internal constructor() : java.io.Closeable {
    fun process(image: InputImage): Task<List<Face>> = Tasks.forResult(emptyList())
    override fun close() {}
}

object FaceDetection {
    /**
     * Ignores the options, so tracking, classification and minimum face size have no effect,
     * unlike ML Kit.
     */
    @JvmStatic fun getClient(options: FaceDetectorOptions) = FaceDetector()
}
