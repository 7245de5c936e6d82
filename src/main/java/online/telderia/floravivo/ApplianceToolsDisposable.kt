/*
 * Tears down the appliance tools effect: it unregisters the lifecycle observer, cancels any
 * running job, and clears the session input, pending CA and import target states.
 */
package online.telderia.floravivo

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.Job

class ApplianceToolsDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val jobState: MutableState<Job?>,
    private val sessionInputState: MutableState<String>,
    private val pendingState: MutableState<PendingApplianceCa?>,
    private val importTargetState: MutableState<Any?>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        // No cancellation happens when the job slot holds null.
        jobState.value?.cancel()
        sessionInputState.value = ""
        pendingState.value = null
        importTargetState.value = null
    }
}
