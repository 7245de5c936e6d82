// Stand-in for MediaPipe Tasks' vision options (tasks-vision is not served by any registry).
package com.google.mediapipe.tasks.vision.core

enum class RunningMode { IMAGE, VIDEO, LIVE_STREAM }

class ImageProcessingOptions private constructor() {
    class Builder internal constructor() {
        fun setRotationDegrees(degrees: Int) = this
        fun build() = ImageProcessingOptions()
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}
