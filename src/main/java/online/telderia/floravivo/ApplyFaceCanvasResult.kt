/*
 * Fetches a face-canvas image on the IO dispatcher, turns the media-cache result into canvas
 * content, publishes it through update and logs the outcome. The generation number from the caller
 * is checked again after the fetch, so only the newest request reaches the state.
 */
package online.telderia.floravivo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Fetch a face-canvas image and show it. Stale-guarded: the result is dropped when
 * the canvas generation changed meanwhile.
 */
internal suspend fun FloraViewModel.applyFaceCanvasResult(gen: Int, command: FaceCanvas.Command) {
    val res = withContext(Dispatchers.IO) { faceCanvasImageResult(command) }
    // Stops here if the coroutine was cancelled during the fetch, before any state changes.
    currentCoroutineContext().ensureActive()
    if (gen != canvasGen.get()) return
    val content = when (res) {
        is MediaCache.Result.Ok ->
            if (res.kind == ShowTags.Kind.IMAGE) {
                FaceCanvasContent(title = "Image", image = res.file)
            } else {
                FaceCanvasContent(
                    title = "Image",
                    text = "That link is a document. Give me an image link for the face canvas."
                )
            }
        is MediaCache.Result.Failed ->
            FaceCanvasContent(title = "Image",
                text = "I couldn't load that image: ${res.reason}.")
    }
    update { it.copy(faceCanvas = content) }
    convLog.event("face_canvas", "kind=image loaded=${content.image != null}")
}
