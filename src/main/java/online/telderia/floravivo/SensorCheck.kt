package online.telderia.floravivo

import android.content.Context

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import online.telderia.floravivo.senses.PhoneSensors

/**
 * Cancellation is rethrown. Any other failure shows a fixed message instead of a reading, and
 * checkingState is always reset.
 */
internal suspend fun checkPhoneSensors(
    context: Context,
    resultState: MutableState<String>,
    checkingState: MutableState<Boolean>
) {
    try {
        val report = PhoneSensors.sample(context)
        resultState.value = report.summary(true)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        resultState.value = "No sensor reading could be verified."
    } finally {
        checkingState.value = false
    }
}
