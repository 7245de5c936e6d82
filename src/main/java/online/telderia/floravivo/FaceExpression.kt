package online.telderia.floravivo

/** Continuous values describing the face's current expression. */
data class FaceExpression(
    val openness: Float,
    val eyeScale: Float,
    val pupilScale: Float,
    val happy: Float,
    val sleepy: Float,
    val smile: Float,
    val blush: Float,
    val lookX: Float,
    val lookY: Float,
    val bounce: Float,
    val glow: Float,
    val attentive: Float,
    val ponder: Float,
)
