/*
 * Turns an update exception into a short category tag for diagnostics and one fixed message for
 * the user, so exception text never reaches the visible state. Only a verification failure's
 * reason picks a specific message; every other exception gets the generic retry text.
 */
package online.telderia.floravivo.update

import java.io.IOException

/**
 * Bounded diagnostics and failure copy. Exceptions become one of these
 * categories and one fixed message, so no exception details reach the
 * visible state.
 *
 * Diagnostic stages name controller phases.
 */
internal object UpdateDiagnostics {
    enum class Stage {
        CHECK,
        DOWNLOAD_VERIFY,
        PREPARE_INSTALL,
        COMMIT_INSTALL,
    }

    /**
     * The verification branch is tested first, so its reason name wins over the broader
     * IOException and SecurityException branches.
     */
    fun category(e: Exception): String =
        when (e) {
            is FloraUpdate.VerificationFailure -> e.reason.name
            is IOException -> "IO"
            is SecurityException -> "PERMISSION"
            else -> "OTHER"
        }

    fun message(e: Exception): String =
        when ((e as? FloraUpdate.VerificationFailure)?.reason) {
            // Null means the exception is not a verification failure, so an IOException or
            // SecurityException also lands here.
            null -> "The update could not finish. Check your connection and free space, then retry."
            FloraUpdate.Failure.SIZE,
            FloraUpdate.Failure.HASH,
            -> "The download did not match the published update. Nothing was installed; retry."

            FloraUpdate.Failure.SPACE -> "Not enough free space for this update. Free some space, then retry."
            FloraUpdate.Failure.ARCHIVE -> "Android could not verify this file as a newer Flora. Nothing was installed."
            FloraUpdate.Failure.SIGNATURE -> "Android could not verify the update certificate against this Flora. Nothing was installed."
            FloraUpdate.Failure.SAVE -> "The verified update could not be saved. Check free space, then retry."
        }
}
