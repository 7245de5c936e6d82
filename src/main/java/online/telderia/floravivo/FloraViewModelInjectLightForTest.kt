package online.telderia.floravivo

import kotlinx.coroutines.CoroutineScope
import online.telderia.floravivo.senses.SenseClassifier

// Simulates a light change from an unknown state to the given level.
internal suspend fun CoroutineScope.injectLightForTest(
    model: FloraViewModel,
    to: SenseClassifier.Light,
) {
    // UNKNOWN is always passed as the previous level, whatever the current one is.
    model.onLightChanged(SenseClassifier.Light.UNKNOWN, to)
}
