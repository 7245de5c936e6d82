/*
 * Maps a ModelState and the user's on/off switch to a readiness flag and two user-facing strings:
 * a short summary and a card line.
 */
package online.telderia.floravivo.offline

/** Offline setup status text for the current model state. */
data class OfflineSetupStatus(
    val ready: Boolean,
    val summary: String,
    val card: String,
) {
    companion object {
        /**
         * Only a Ready model with enabled true gives ready = true. Every other branch reports
         * false, including Ready while switched off. The when has no else branch, so each
         * ModelState subtype needs its own case here.
         */
        fun of(model: ModelState, enabled: Boolean): OfflineSetupStatus {
            return when (model) {
                is ModelState.Ready ->
                    if (enabled) {
                        OfflineSetupStatus(
                            ready = true,
                            summary = "Offline brain · ready",
                            card = "Ready to chat offline · no key needed",
                        )
                    } else {
                        OfflineSetupStatus(
                            ready = false,
                            summary = "Offline brain · switched off",
                            card = "Turn on the offline brain in Brain",
                        )
                    }
                is ModelState.Downloading ->
                    OfflineSetupStatus(
                        ready = false,
                        summary = "Offline brain · downloading ${ModelMath.percent(model.doneBytes, model.totalBytes)}%",
                        card = "Download in progress — open Brain",
                    )
                is ModelState.Verifying ->
                    OfflineSetupStatus(
                        ready = false,
                        summary = "Offline brain · checking file",
                        card = "Checking the offline brain — open Brain",
                    )
                is ModelState.Unverified ->
                    OfflineSetupStatus(
                        ready = false,
                        summary = "Offline brain · verification needed",
                        card = "Verify the saved model in Brain",
                    )
                is ModelState.Failed ->
                    OfflineSetupStatus(
                        ready = false,
                        summary = "Offline brain · needs attention",
                        card = "Open Brain to retry or choose a key",
                    )
                is ModelState.Absent ->
                    if (model.partialBytes > 0L) {
                        // Absent with leftover partialBytes counts as a paused download to resume.
                        // Zero or a negative value falls through to the prompt to pick a brain or
                        // key.
                        OfflineSetupStatus(
                            ready = false,
                            summary = "Offline brain · download paused",
                            card = "Resume the download in Brain",
                        )
                    } else {
                        OfflineSetupStatus(
                            ready = false,
                            summary = "Choose an offline brain or your own key",
                            card = "Choose how Flora answers in Brain",
                        )
                    }
            }
        }
    }
}
