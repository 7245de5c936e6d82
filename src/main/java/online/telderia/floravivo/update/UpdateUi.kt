package online.telderia.floravivo.update

/** State of the update UI. */
sealed class UpdateUi {
    data object Idle : UpdateUi()
    data object Checking : UpdateUi()
    data class UpToDate(val name: String) : UpdateUi()
    data class Available(val release: FloraUpdate.Release) : UpdateUi()
    data class Downloading(val pct: Int) : UpdateUi()
    data object Installing : UpdateUi()
    /**
     * A failure offers a retry unless retry is passed as false.
     */
    data class Failed(val why: String, val retry: Boolean = true) : UpdateUi()
}

/** An install still waiting on Android's installer shows as Installing instead of [current]. */
fun resumeUpdateUi(current: UpdateUi): UpdateUi =
    if (FloraUpdate.installerOutstanding || FloraUpdate.pendingConfirmation != null) UpdateUi.Installing else current

/**
 * The screen starts on Installing if Android's installer is still outstanding from an earlier run.
 */
fun initialUpdateUi(): UpdateUi = resumeUpdateUi(UpdateUi.Idle)
