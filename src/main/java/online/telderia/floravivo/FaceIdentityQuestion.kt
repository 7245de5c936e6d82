/*
 * Detects spoken "do you recognise me" questions and picks a spoken answer from face, recognition
 * and enrolment state.
 */
package online.telderia.floravivo

object FaceIdentityQuestion {
    /**
     * The pattern is case-sensitive, lowercase and apostrophe-free ("arent", "dont"), so it only
     * matches text in that form. For example, "hey flora who am i please" matches.
     */
    private val QUESTION = Regex(
        "^(?:(?:hey|hi|please|flora|tell me|can you tell me)\\s+)*" +
            "(?:(?:can|do) you recogni[sz]e me" +
            "|do you know me|do you know who i am" +
            "|who am i" +
            "|why (?:are you not|arent you|dont you|do you not) recogni[sz](?:e|ing) me)" +
            "(?:\\s+(?:please|flora|now|right now|today))*$"
    )

    /**
     * A null request line yields false.
     */
    fun matches(said: String): Boolean = WorldVision.requestLine(said)?.matches(QUESTION) == true

    /**
     * Checks run in order. No face wins first, then recognition, so enrolment only matters when a
     * face is seen but not recognised.
     */
    fun reply(facePresent: Boolean, ownerRecognised: Boolean, enrolled: Boolean): String = when {
        !facePresent -> "I don't have a face in view right now. Face the front camera in good light and ask again."
        ownerRecognised -> "Yes, I recognise you as my owner."
        !enrolled -> "I can see a face, but I haven't learned my owner's face yet. You can add it in Setup, Your face."
        else -> "I can see a face, but I haven't confirmed it's my owner. Look at me in good light and blink; if I still don't recognise you, add a daylight shot in Setup, Your face."
    }
}
