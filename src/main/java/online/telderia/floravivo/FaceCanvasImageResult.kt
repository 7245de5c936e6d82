package online.telderia.floravivo

import online.telderia.floravivo.byok.ResponseMode
import online.telderia.floravivo.byok.cancellableProviderTurn

/**
 * Fetches the face-canvas image through the media cache as a cancellable provider turn
 * in balanced mode.
 */
internal suspend fun FloraViewModel.faceCanvasImageResult(command: FaceCanvas.Command): MediaCache.Result =
    cancellableProviderTurn(ResponseMode.BALANCED) {
        mediaCache.fetch(
            ShowTags.Resource((command as FaceCanvas.Command.Image).url, ShowTags.Kind.IMAGE),
            this,
        )
    }
