package online.telderia.floravivo.face

import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner

/** The CameraX writes taken by one capture session. */
interface CaptureCamera {
    /**
     * Binds the given use cases on the selected camera, tied to the owner's lifecycle.
     */
    fun bind(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase)
    fun unbind(vararg useCases: UseCase)
    fun unbindAll()
}
