/*
 * Builds the user-facing text about per-feature access and how to stop the app, adding
 * phone-control wording when hands is true.
 */
package online.telderia.floravivo

object HandsWording {

    /**
     * Both variants end with the same sentences about Android permissions and unavailable
     * hardware.
     */
    fun accessLine(hands: Boolean): String =
        (if (hands)
            "Camera, microphone, location, notification previews and phone control each have their " +
                "own setup."
        else
            "Camera, microphone and location each have their own setup.") +
            " Android asks for the access it protects. Missing hardware or permission is shown as " +
            "unavailable."

    /**
     * listOfNotNull drops the phone-control line when hands is false, so the result has three
     * lines instead of four.
     */
    fun stopLines(hands: Boolean): List<String> = listOfNotNull(
        "The button pauses Flora first and opens Android app settings. Tap Force stop, then confirm " +
            "to stop the whole app, including in the background.",
        if (hands)
            "Wake listening, camera awareness, phone control and reminders stop too. Open Flora again " +
                "when you want her back, or if you cancel."
        else
            "Wake listening, camera awareness and reminders stop too. Open Flora again when you want " +
                "her back, or if you cancel.",
        if (hands)
            "Android may switch Phone control off. Re-enable it in Setup, Phone control after " +
                "reopening."
        else null,
        "Closing recent apps does not shut her down. Stop listening only pauses listening.",
    )
}
