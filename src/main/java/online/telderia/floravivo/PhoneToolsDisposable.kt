package online.telderia.floravivo

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.Job

/** Removes [observer] and cancels the active job when the Tools page leaves composition. */
internal class PhoneToolsDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val activeJobState: MutableState<Job?>,
) : DisposableEffectResult {

    override fun dispose() {
        lifecycle.removeObserver(observer)
        activeJobState.value?.cancel()
    }
}
