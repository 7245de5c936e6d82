/*
 * Maps each Mood to one of six fixed FaceExpression values, each built from thirteen positional
 * floats and held as shared object properties.
 */
package online.telderia.floravivo

/**
 * The fixed face expression for each mood.
 */
object FaceExpressions {

    /**
     * Arguments are positional, so their order must follow the FaceExpression constructor; values
     * above 1 and below 0 occur and are not clamped here.
     */
    val IDLE = FaceExpression(
        1f, 1f, 1f, 0f, 0f, 0.35f, 0.35f, 0f,
        0f, 1f, 1f, 0f, 0f,
    )

    val LISTENING = FaceExpression(
        1.18f, 1.08f, 1.25f, 0f, 0f, 0.2f, 0.45f,
        0f, 0f, 0.6f, 1.25f, 1f, 0f,
    )

    val THINKING = FaceExpression(
        0.82f, 0.97f, 0.85f, 0f, 0f, 0f, 0.3f,
        0.55f, -0.75f, 0.7f, 1f, 0f, 1f,
    )

    val SPEAKING = FaceExpression(
        1f, 1f, 1.05f, 0f, 0f, 0.3f, 0.4f, 0f,
        0f, 1.25f, 1.1f, 0.3f, 0f,
    )

    val HAPPY = FaceExpression(
        1f, 1.04f, 1.1f, 1f, 0f, 1f, 1f, 0f,
        0f, 1.6f, 1.3f, 0.4f, 0f,
    )

    val RESTING = FaceExpression(
        0.12f, 0.96f, 0.8f, 0f, 1f, 0.1f, 0.25f, 0f,
        0.2f, 0.45f, 0.55f, 0f, 0f,
    )

    /** The expression for a mood. */
    fun forMood(mood: Mood): FaceExpression = when (mood) {
        // The when has no else branch, so adding a Mood entry will not compile until it gets a
        // branch here. Each call returns the same shared instance.
        Mood.IDLE -> IDLE
        Mood.LISTENING -> LISTENING
        Mood.THINKING -> THINKING
        Mood.SPEAKING -> SPEAKING
        Mood.HAPPY -> HAPPY
        Mood.RESTING -> RESTING
    }
}
