package online.telderia.floravivo

import java.io.File

/** What the "Show" viewer holds: a fetch in progress, a fetched image or PDF, or why it failed. */
sealed class DisplayState {
    abstract val title: String

    data class Loading(override val title: String) : DisplayState()
    data class ImageReady(val file: File, override val title: String) : DisplayState()
    data class PdfReady(val file: File, override val title: String) : DisplayState()
    data class Failed(val reason: String, override val title: String) : DisplayState()
}
