/*
 * Applies each perception snapshot to the view model. It rebinds service reactions, stamps the
 * moment the owner newly appears, then copies the face, gaze, recognition and charging fields into
 * state. The Ref holders are shared with the caller, so owner presence is remembered across
 * emissions.
 */
package online.telderia.floravivo

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class SnapshotCollector(
    private val lastEvidenceIdentity: Ref.ObjectRef<Pair<Boolean, Boolean>?>,
    private val lastEvidenceAt: Ref.LongRef,
    private val lastEvidenceDirection: Ref.ObjectRef<Pair<Int, Int>?>,
    private val model: FloraViewModel,
    private val lastOwner: Ref.BooleanRef,
) : FlowCollector<PerceptionState.Snapshot> {

    override suspend fun emit(value: PerceptionState.Snapshot) {
        val now = Clocks.elapsed()
        val identity = value.facePresent to value.ownerRecognised
        val direction = (value.gazeTarget.x * 3f).toInt() to (value.gazeTarget.y * 3f).toInt()
        val overridden = identity == lastEvidenceIdentity.element &&
            now - lastEvidenceAt.element < 30000L &&
            (direction == lastEvidenceDirection.element ||
                now - lastEvidenceAt.element < 5000L)
        if (overridden && DevLog.on) {
            val lastAt = lastEvidenceAt.element
        }
        model.bindServiceReactions()
        if (value.ownerRecognised) {
            val perception = PerceptionService.current()
            // ownerSeenAt is stamped only on the rising edge. For recognised flags false, true,
            // true it is set once, at the second snapshot, and only if the service reports the
            // owner as fresh.
            if (perception != null && perception.isOwnerCurrentlyFresh() && !lastOwner.element) {
                model.ownerSeenAt = Clocks.elapsed()
            }
        }
        // This is updated after the check above so that the edge test compares against the
        // previous snapshot.
        lastOwner.element = value.ownerRecognised
        model.update {
            val busyNow = it.busy || it.speaking
            // Mood is kept while busy, speaking or resting; otherwise it falls back to IDLE.
            val effectiveMood = when {
                busyNow -> it.mood
                it.resting -> it.mood
                else -> Mood.IDLE
            }
            val nextStatus = if (busyNow) it.status else model.idleStatusFor(value)
            val dim = model.dimFor(value.charging, it.ambientDark)
            it.copy(
                mood = effectiveMood,
                status = nextStatus,
                facePresent = value.facePresent,
                ownerRecognised = value.ownerRecognised,
                faceEnrolled = value.faceEnrolled,
                gazeTarget = value.gazeTarget,
                lastRecogMs = value.lastRecogMs,
                lastSimilarity = value.lastSimilarity,
                charging = value.charging,
                faceDim = dim,
            )
        }
    }
}
