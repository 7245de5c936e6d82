package online.telderia.floravivo.face

/**
 * The tail of analysis, bound to its frame: the result is
 * delivered only while this frame is still the live one and
 * the enrolment has not changed since the frame began.
 */
internal fun FaceVision.reportAnalysis(
    runTicket: Long,
    frameVersion: Long,
    profileVersion: Long,
    res: FaceRecognizer.Result,
    observedAt: Long,
) = runGate.ifCurrent(runTicket) {
    // A frame that ends after recognition stopped, stood down or yielded to world vision is
    // dropped.
    if (!recognitionActive || standingDown || worldVisionBusy) {
        return@ifCurrent
    }
    frameEpoch.ifCurrent(frameVersion) {
        // Enrolment changed mid-analysis; a result against the old profile is discarded.
        if (profileVersion == recognizer.profileVersion) {
            val outgoing = if (res is FaceRecognizer.Result.Match) {
                // Only a match carries the observation time.
                res.copy(observedAtElapsedMs = observedAt)
            } else res
            onResult?.invoke(outgoing)
        }
    }
}
