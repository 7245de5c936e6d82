/*
 * Samples the phone's sensors through PhoneSensors and reports the report's summary. If sampling
 * or summarising throws, it reports a fixed message instead, and the checking flag is cleared
 * afterwards.
 */
package online.telderia.floravivo

import android.content.Context

import java.util.concurrent.CancellationException

import online.telderia.floravivo.senses.PhoneSensors

internal suspend fun readSensors(
    context: Context,
    resultState: (String) -> Unit,
    checkingState: (Boolean) -> Unit
) {
    try {
        val report = PhoneSensors.sample(context)
        resultState(report.summary(true))
    } catch (error: CancellationException) {
        // Coroutine cancellation passes through without calling resultState.
        throw error
    } catch (error: Exception) {
        resultState("No sensor reading could be verified.")
    } finally {
        checkingState(false)
    }
}
