package online.telderia.floravivo

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * What Flora can see right now, published as a singleton StateFlow
 * so writers and readers don't need a reference to each other.
 */
object PerceptionState {

    data class Snapshot(
        val facePresent: Boolean = false,
        /** Whether the face in view was recognised as the owner. */
        val ownerRecognised: Boolean = false,
        /** Whether the face in view matched any known identity. */
        val knownPresent: Boolean = false,
        /** Whether a face has been enrolled. */
        val faceEnrolled: Boolean = false,
        val gazeTarget: GazeMath.Target = GazeMath.Target.CENTER,
        /** Timestamp of the last successful recognition. 0 when never. */
        val lastRecogMs: Long = 0L,
        /** Best similarity from the last recognition pass. Diagnostic. */
        val lastSimilarity: Float = 0f,
        /** Name of whoever is currently seen, or null. */
        val personName: String? = null,
        val charging: Boolean = false,
        /** Counter bumped on every update / reset. */
        val version: Long = 0L,
    )

    private val _snapshot = MutableStateFlow(Snapshot())
    val snapshot: StateFlow<Snapshot> = _snapshot.asStateFlow()

    /** Convenience: write a partial update by reading + copying; bumps [Snapshot.version]. */
    internal fun update(block: (Snapshot) -> Snapshot) {
        /**
         * The block may run more than once if writers race, so it must not have side effects. Any
         * version it sets is overwritten with the current version plus one.
         */
        _snapshot.update { current ->
            block(current).copy(version = current.version + 1)
        }
    }

    /** Reset to the empty snapshot, keeping the version counter moving. */
    internal fun reset() {
        // StateFlow skips values equal to the current one. Bumping version makes each reset emit,
        // even from an already empty snapshot.
        _snapshot.update { current -> Snapshot(version = current.version + 1) }
    }
}
