package online.telderia.floravivo

/**
 * Where the camera physically sits on the chassis, in PORTRAIT handedness.
 */
object CameraMount {
    enum class Edge(val label: String) { TOP("Top"), RIGHT("Right"), BOTTOM("Bottom"), LEFT("Left") }

    /** RIGHT for model AGS3K-L09, TOP for every other model. */
    fun defaultFor(model: String): Edge =
        if (model.trim().equals("AGS3K-L09", ignoreCase = true)) Edge.RIGHT else Edge.TOP

    /**
     * Unknown or null ids, and ids not matching the enum name exactly, fall back to the model
     * default.
     */
    fun fromId(id: String?, model: String): Edge =
        Edge.entries.firstOrNull { it.name == id } ?: defaultFor(model)

    /**
     * The screen edge where a physical camera direction (fixed in portrait
     * handedness) appears while the display is rotated by [rotation]
     * quarter-turns. Edge is declared top, right, bottom, left, so its ordinal
     * is its slot in portrait. [naturalLandscape] reduces the turn by one.
     */
    fun displayedEdge(portrait: Edge, rotation: Int, naturalLandscape: Boolean = false): Edge {
        // floorMod keeps negative rotations in 0..3. Portrait RIGHT (1) at rotation 1 gives TOP
        // (0); naturalLandscape at rotation 0 moves TOP to RIGHT.
        val delta = Math.floorMod(rotation, 4) - if (naturalLandscape) 1 else 0
        return Edge.entries[Math.floorMod(portrait.ordinal - delta, 4)]
    }
}
