package online.telderia.floravivo.face

import android.graphics.Bitmap

/**
 * Captures one enrolment frame: hands the bitmap to onFrame,
 * computes its embedding and commits it. Returns whether an
 * embedding was found and committed.
 */
internal suspend fun FaceVision.captureEnrolmentFrame(
    bitmap: Bitmap,
    onFrame: (suspend (Bitmap) -> Unit)?,
    commit: suspend (FloatArray) -> Unit,
): Boolean {
    // onFrame receives the bitmap even when no embedding is found.
    onFrame?.invoke(bitmap)
    val embedding = recognizer
        .captureEnrolment(bitmap)
        .first ?: return false
    commit(embedding)
    return true
}
