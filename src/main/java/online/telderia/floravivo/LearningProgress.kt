/*
 * Shows enrolment progress for a named target as a status line with the captured count out of
 * four, plus the image file as thumbnail.
 */
package online.telderia.floravivo

import java.io.File

import kotlin.jvm.internal.Ref

import online.telderia.floravivo.face.FaceRecognizer

internal suspend fun FloraViewModel.showLearningProgress(
    origin: StoppableWork.Ticket,
    profileVersion: Long,
    recognizer: FaceRecognizer,
    file: File,
    target: FloraViewModel.EnrolTarget.Named,
    captured: Ref.IntRef,
) {
    stoppableWork.guarded(origin) {
        // Skips the update when the recognizer's profile version no longer matches the one passed
        // in.
        if (profileVersion == recognizer.profileVersion) {
            update {
                it.copy(
                    status = "Learning ${target.name}... (${captured.element}/4)",
                    worldThumb = file,
                )
            }
        }
    }
}
