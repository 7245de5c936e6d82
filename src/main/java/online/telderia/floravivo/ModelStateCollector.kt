/*
 * Mirrors the offline brain's download state and enabled flag into view model state, updating both
 * fields together whenever either flow emits once both have values.
 */
package online.telderia.floravivo

import kotlinx.coroutines.flow.combine

import online.telderia.floravivo.offline.OfflineBrainHub

internal class ModelStateCollector(
    private val offline: OfflineBrainHub,
    private val model: FloraViewModel,
) {

    suspend fun run() {
        combine(offline.downloader.state, offline.enabled) { st, en -> st to en }
            .collect { (st, en) ->
                model.update { it.copy(offlineModel = st, offlineBrainEnabled = en) }
            }
    }
}
