package online.telderia.floravivo.face

import kotlinx.coroutines.delay

/**
 * The body of the stand-down job: wait, then re-check every
 * waitMs until stand-down has ended or the front camera is free,
 * then bind.
 */
internal suspend fun FaceVision.finishStandDown(
    waitMs: Long,
) {
    delay(waitMs)
    while (standingDown && !frontFree) {
        delay(waitMs)
    }
    // Binding follows either exit, including when stand-down already ended.
    resumeAfterStandDown()
}
