// Stand-in for MediaPipe Tasks' BaseOptions (tasks-vision is not served by any registry).
package com.google.mediapipe.tasks.core

class BaseOptions private constructor() {
    class Builder internal constructor() {
        fun setModelAssetPath(path: String) = this
        fun build() = BaseOptions()
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}
