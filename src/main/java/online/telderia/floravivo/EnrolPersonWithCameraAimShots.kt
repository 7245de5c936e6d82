/*
 * Runs a multi-shot person enrolment through FaceVision. Each vector passed to commit is stored
 * with commitPersonShot and bumps the shared captured counter. Each camera frame is checked
 * against the ticket and the recognizer's profile version, then written as a world frame on IO
 * before progress is shown on Main; the Int from the capture call is returned unchanged.
 */
package online.telderia.floravivo

import android.graphics.Bitmap
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import online.telderia.floravivo.face.FaceRecognizer
import online.telderia.floravivo.face.FaceVision
import online.telderia.floravivo.face.RearCapture

/**
 * Captures person-enrolment shots; each shot is downscaled, stored as a JPEG world frame
 * and then handed on on Main.
 */
internal suspend fun FloraViewModel.enrolPersonWithCameraAimShots(
    vision: FaceVision,
    svc: PerceptionService,
    useFront: Boolean,
    origin: StoppableWork.Ticket,
    r: FaceRecognizer,
    target: FloraViewModel.EnrolTarget.Named,
    profileVersion: Long,
    captured: Ref.IntRef,
): Int {
    // Preparation runs once, before any shot is taken: each usable vector is committed and counted.
    val commitShot: suspend (FloatArray) -> Unit = { fs ->
        commitPersonShot(origin, r, target, profileVersion, fs)
        captured.element++
    }

    // Asks for 4 good shots with a cap of 8 and a 500 ms gap; showLearningProgress also reads the
    // captured counter that commitShot increments.
    return vision.capturePersonEnrolmentShots(
        owner = svc,
        front = useFront,
        previewView = null,
        wantGood = 4,
        maxShots = 8,
        gapMs = 500,
        commit = commitShot,
        onFrame = { bmp: Bitmap ->
            currentCoroutineContext().ensureActive()
            stoppableWork.requireCurrent(origin)

            if (profileVersion != r.profileVersion) {
                // A changed profile version means a reset happened after enrolment began, so this
                // frame is cancelled before anything is written.
                throw CancellationException("Face profile reset")
            }

            val jpeg = RearCapture.encodeJpeg(
                RearCapture.downscale(bmp, 1024),
                80,
            )

            val f = withContext(Dispatchers.IO) {
                // When guarded yields null, the early return leaves only this frame callback and
                // skips its progress update.
                stoppableWork.guarded(origin) {
                    writeWorldFrame(jpeg)
                }
            } ?: return@capturePersonEnrolmentShots

            withContext(Dispatchers.Main) {
                showLearningProgress(origin, profileVersion, r, f, target, captured)
            }
        },
    )
}
