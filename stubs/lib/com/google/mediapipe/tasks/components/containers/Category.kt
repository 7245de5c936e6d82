// Stand-in for MediaPipe Tasks' result containers (tasks-vision is not served by any registry).
package com.google.mediapipe.tasks.components.containers

class Category(private val name: String, private val score: Float) {
    fun categoryName() = name
    fun score() = score
}

class NormalizedLandmark(private val x: Float) {
    fun x() = x
}
