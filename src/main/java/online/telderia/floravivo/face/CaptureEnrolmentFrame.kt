package online.telderia.floravivo.face

import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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

/**
 * Owner enrolment from the loop's latest frame: embeds it and commits it to [r]'s owner profile,
 * unless the profile was reset meanwhile. Returns whether a shot was committed.
 */
internal suspend fun FaceVision.captureEnrolmentFrames(r: FaceRecognizer): Boolean {
    val version = r.profileVersion
    val shot = withContext(Dispatchers.Default) { captureEnrolmentShot() }.first ?: return false
    return r.commitOwnerShot(shot, version)
}
