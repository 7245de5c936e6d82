// Stand-in for ML Kit image labeling (not served by any registry). The labeler knows no labels:
// process() completes with an empty list.
package com.google.mlkit.vision.label

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions

class ImageLabel(val text: String, val confidence: Float)

class ImageLabeler internal constructor() : java.io.Closeable {
    fun process(image: InputImage): Task<List<ImageLabel>> = Tasks.forResult(emptyList())
    override fun close() {}
}

object ImageLabeling {
    @JvmStatic fun getClient(options: ImageLabelerOptions) = ImageLabeler()
}
