/*
 * Chat counts as ready when canThink holds or the offline setup reports ready.
 */
package online.telderia.floravivo

import online.telderia.floravivo.offline.OfflineSetupStatus

val FloraUiState.offlineSetup: OfflineSetupStatus
    get() = OfflineSetupStatus.of(offlineModel, offlineBrainEnabled)

val FloraUiState.chatReady: Boolean
    get() = canThink || offlineSetup.ready
