package online.telderia.floravivo.face

/**
 * Pure frame/preview coordinate conversions, kept free of UI code so the
 * mapping is unit-testable.
 */
object FaceFrameCoordinates {
    /**
     * In a 100×200 frame, (10,20,30,40) rotates to (70,160,90,180). Rotating twice restores the
     * box.
     */
    data class Box(val left: Int, val top: Int, val right: Int, val bottom: Int)

    /**
     * Rotates an axis-aligned box 180° within a (width, height) frame.
     */
    fun rotate180(box: Box, width: Int, height: Int): Box =
        Box(left = width - box.right, top = height - box.bottom, right = width - box.left, bottom = height - box.top)
}
