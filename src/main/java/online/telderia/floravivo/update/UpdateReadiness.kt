package online.telderia.floravivo.update

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Whether the updater is ready, held as Compose state so the UI follows changes.
 */
class UpdateReadiness(private val read: () -> Boolean) {
    /** The last value read; composition reading it recomposes when it changes. */
    var ready by mutableStateOf(read())
        /**
         * Only feedChanged updates it; other readiness changes go unseen until then.
         */
        private set

    /** Reads the readiness again after the feed changed. */
    fun feedChanged() {
        // Calls read() on the caller's thread.
        ready = read()
    }
}
