package online.telderia.floravivo.guard

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import online.telderia.floravivo.PerceptionService

/**
 * The side that owns the camera for a Guard capture: Flora's running PerceptionService (which
 * raises its foreground types and lends the camera), or an activity on screen.
 */
internal interface GuardMediaHost {
    /** Ready the capture (a [photo] needs the camera, otherwise the microphone); false when refused. */
    fun prepare(photo: Boolean): Boolean
    suspend fun photo(front: Boolean, current: () -> Boolean): ByteArray?
    suspend fun preview(front: Boolean, current: () -> Boolean, upload: suspend (ByteArray, Int, () -> Boolean) -> Unit): Int
    suspend fun video(front: Boolean, seconds: Int, current: () -> Boolean, diagnosticId: String?): ByteArray?
    fun finish(allowResume: Boolean)

    companion object {
        /** The host for [context]: the activity itself, else the running service, else none. */
        fun of(context: Context): GuardMediaHost? =
            (context as? LifecycleOwner)?.let { Owner(context, it) } ?: PerceptionService.current()?.let(::Service)
    }

    private class Service(private val s: PerceptionService) : GuardMediaHost {
        override fun prepare(photo: Boolean) = s.prepareGuardCapture(photo)
        override suspend fun photo(front: Boolean, current: () -> Boolean) = s.captureGuardPhoto(front, current)
        override suspend fun preview(front: Boolean, current: () -> Boolean, upload: suspend (ByteArray, Int, () -> Boolean) -> Unit) =
            s.captureGuardPreview(front, current, upload)
        override suspend fun video(front: Boolean, seconds: Int, current: () -> Boolean, diagnosticId: String?) =
            s.captureGuardVideo(front, seconds, current, diagnosticId)
        override fun finish(allowResume: Boolean) = s.finishGuardCapture(allowResume)
    }

    private class Owner(private val app: Context, private val owner: LifecycleOwner) : GuardMediaHost {
        override fun prepare(photo: Boolean) = true
        override suspend fun photo(front: Boolean, current: () -> Boolean) = GuardPhotoCapture(app).capture(owner, front, current)
        override suspend fun preview(front: Boolean, current: () -> Boolean, upload: suspend (ByteArray, Int, () -> Boolean) -> Unit) =
            GuardPreviewCapture(app).capture(owner, front, current, upload)
        override suspend fun video(front: Boolean, seconds: Int, current: () -> Boolean, diagnosticId: String?) =
            GuardVideoCapture(app).capture(owner, front, seconds, current, diagnosticId)
        override fun finish(allowResume: Boolean) = Unit
    }
}
