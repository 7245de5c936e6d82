/*
 * Returns the string produced by the model memory's exportJson call.
 */
package online.telderia.floravivo

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.exportMemoryJsonForTest(model: FloraViewModel): String {
    return model.memory.exportJson()
}
