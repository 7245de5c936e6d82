package online.telderia.floravivo.face

import android.util.Log

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

/**
 * Delivers a captured rear [ImageProxy] to [cont], or null on a capture error. An image that arrives
 * after [cont] is no longer active is closed.
 */
class TakePictureCallback(
    private val cont: CancellableContinuation<ImageProxy?>,
) : ImageCapture.OnImageCapturedCallback() {
    /**
     * An image that is not delivered must be closed, or the camera's image buffer stays held.
     */
    override fun onCaptureSuccess(image: ImageProxy) {
        if (cont.isActive) {
            cont.resumeRearImage(image)
        } else {
            image.close()
        }
    }

    override fun onError(exception: ImageCaptureException) {
        // Only the exception class name is logged.
        Log.w(TAG, "takePicture error: ${exception.javaClass.simpleName}")
        // A capture error resumes with null instead of throwing, so the caller handles failure as
        // a missing image.
        if (cont.isActive) cont.resume(null)
    }

    private companion object {
        const val TAG = "RearCapture"
    }
}
