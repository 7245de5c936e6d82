// Stand-in for MediaPipe's GestureRecognizer (tasks-vision is not served by any registry). It sees no
// hand: every frame yields a result with no landmarks and no gestures.
package com.google.mediapipe.tasks.vision.gesturerecognizer

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.ImageProcessingOptions
import com.google.mediapipe.tasks.vision.core.RunningMode

class GestureRecognizerResult(
    private val landmarks: List<List<NormalizedLandmark>>,
    private val gestures: List<List<Category>>,
) {
    fun landmarks() = landmarks
    fun gestures() = gestures
}

class GestureRecognizer private constructor() : AutoCloseable {
    class GestureRecognizerOptions private constructor() {
        class Builder internal constructor() {
            fun setBaseOptions(options: BaseOptions) = this
            fun setRunningMode(mode: RunningMode) = this
            fun setNumHands(n: Int) = this
            fun build() = GestureRecognizerOptions()
        }

        companion object {
            @JvmStatic fun builder() = Builder()
        }
    }

    /**
     * Checks neither the running mode nor that timestamps increase, both of which MediaPipe
     * enforces for video frames.
     */
    fun recognizeForVideo(image: MPImage, options: ImageProcessingOptions, timestampMs: Long) =
        GestureRecognizerResult(emptyList(), emptyList())

    override fun close() {}

    companion object {
        /**
         * Loads no model, unlike MediaPipe.
         */
        @JvmStatic fun createFromOptions(context: Context, options: GestureRecognizerOptions) = GestureRecognizer()
    }
}
