package online.telderia.floravivo.guard

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import online.telderia.floravivo.face.resumeRearImage

/** One still from the chosen camera, as a bounded JPEG without location or colour profile, else null. */
class GuardPhotoCapture(private val app: Context) {

    suspend fun capture(owner: LifecycleOwner, front: Boolean, current: () -> Boolean): ByteArray? =
        withCamera(owner, front, current) { shot(it, PHOTO_DIMENSION, 85) }

    /** Binds an [ImageCapture] to [owner] for [block], unbinding it on every exit. */
    internal suspend fun <T> withCamera(
        owner: LifecycleOwner,
        front: Boolean,
        current: () -> Boolean,
        block: suspend (ImageCapture) -> T,
    ): T {
        if (!current()) throw IllegalStateException("capture stopped")
        val provider = suspendCancellableCoroutine<ProcessCameraProvider> { cont ->
            val future = ProcessCameraProvider.getInstance(app)
            future.addListener({ cont.resumeWith(runCatching { future.get() }) }, ContextCompat.getMainExecutor(app))
        }
        val capture = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build()
        try {
            withContext(Dispatchers.Main) {
                // Checked again on the main thread right before the camera is taken.
                if (!current()) throw IllegalStateException("capture stopped")
                val selector = if (front) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
                provider.bindToLifecycle(owner, selector, capture)
            }
            return block(capture)
        } finally {
            withContext(NonCancellable + Dispatchers.Main) { runCatching { provider.unbind(capture) } }
        }
    }

    /** Takes one picture and encodes it; the frame is closed on every path. */
    internal suspend fun shot(capture: ImageCapture, dimension: Int, quality: Int, maxBytes: Int = GuardMediaPolicy.MAX_BYTES): ByteArray? {
        val proxy = suspendCancellableCoroutine<ImageProxy> { cont ->
            capture.takePicture(ContextCompat.getMainExecutor(app), object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(image: ImageProxy) {
                    if (cont.isActive) cont.resumeRearImage(image) else image.close()
                }

                override fun onError(exception: ImageCaptureException) {
                    if (cont.isActive) cont.resumeWithException(exception)
                }
            })
        }
        return proxy.use { withContext(Dispatchers.Default) { GuardJpegEncoding.encode(it, dimension, quality, maxBytes) } }
    }

    companion object {
        const val PHOTO_DIMENSION = 1280
    }
}
