package online.telderia.floravivo

import java.io.File

/** Flat face content shown on a board cell. */
data class FaceCanvasContent(
    val title: String,
    val text: String = "",
    val shapes: List<FaceCanvas.Shape> = emptyList(),
    val image: File? = null,
    val drawing: Boolean = false,
    val ink: List<List<Pair<Float, Float>>> = emptyList(),
    /** Passed along with each finished stroke. */
    val revision: Int = 0,
    val pending: Boolean = false,
)
