/*
 * Forwards each CaptureCamera call unchanged to a ProcessCameraProvider; RearCapture builds one
 * from the awaited provider when no camera source is injected.
 */
package online.telderia.floravivo.face

import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner

/** [androidx.camera.lifecycle.ProcessCameraProvider] wrapped as a [CaptureCamera]. */
internal class ProviderCamera(
    private val provider: ProcessCameraProvider,
) : CaptureCamera {
    override fun unbindAll() = provider.unbindAll()

    override fun bind(
        owner: LifecycleOwner,
        selector: CameraSelector,
        vararg useCases: UseCase,
    ) {
        // The spread operator passes the vararg array on as separate use cases; the Camera that
        // bindToLifecycle returns is dropped, so bind returns Unit.
        provider.bindToLifecycle(owner, selector, *useCases)
    }

    override fun unbind(vararg useCases: UseCase) = provider.unbind(*useCases)
}
