/*
 * Supplies plain-language privacy texts as string constants plus four edition-dependent texts.
 * Fixed fragments such as ML_KIT, MEDIAPIPE, STATS_LIST and BASIC_BLOCKED are spliced into larger
 * texts through string templates, which works whatever their declaration order because they are
 * compile-time constants. The four edition-dependent properties delegate to internal builder
 * functions that take an Edition and branch on its basic and contactsTools flags, so the object
 * holds no state of its own.
 */
package online.telderia.floravivo

/**
 * Plain-language account of what data leaves the device and when.
 *
 * Edition-specific texts ([PHONE_DATA], [GOOGLE], [CAMERA_WHY_EXTRA] and
 * [FACE_FOOTER]) are built from [Edition.current].
 */
object PrivacyNotes {
    /** Heading of the privacy notes group. */
    const val GROUP = "What leaves this phone"

    // -- shared detail bodies ----------------------------------------------

    private const val ML_KIT =
        "Flora\u2019s face finder is Google\u2019s ML Kit. Face detection happens on " +
            "this phone, and Google\u2019s terms say ML Kit does not send its " +
            "input (the pictures) or its results to Google."

    /**
     * Both variants of google() end with this sentence, so the gesture pointer comes last in
     * either edition.
     */
    private const val MEDIAPIPE =
        "Gesture cues use Google\u2019s MediaPipe, described under that switch."

    /**
     * The same text in every edition, unlike PHONE_DATA and GOOGLE, so it can stay a compile-time
     * constant.
     */
    const val UPDATE = "When Flora opens she asks northwind-studio.example whether a newer " +
        "version exists (switch under About). That server sees your IP " +
        "address, the time and the app\u2019s web-client name."

    const val LOCATION = "Saving a place or setting a location reminder needs location " +
        "permission that you grant in Android\u2019s own prompt. The location " +
        "comes from Android\u2019s location service, which follows your phone\u2019s " +
        "settings. Coordinates for saved places are stored on this phone; " +
        "the location-reminder feature does not look up addresses. Place " +
        "names and reminder words you say or type may be included in " +
        "conversation sent to your AI provider and optional online voice. " +
        "Code checked on 21 October 2026."
    /**
     * The titles are plain constants kept apart from their bodies, so a body that depends on the
     * edition, such as PHONE_DATA or GOOGLE, can vary while its title stays fixed.
     */
    const val LOCATION_TITLE = "Location (only if you allow it)"
    const val PHONE_DATA_TITLE = "Calendar and contacts (only if you allow them)"
    const val UPDATE_TITLE = "Update check"
    const val GOOGLE_TITLE = "Google\u2019s face and hand finders"
    const val OPTIONAL =
        "Android\u2019s speech recognizer (Setup, Talking & listening) may send " +
            "your voice to Google\u2019s speech service. Natural voice sends her " +
            "reply text to the phone\u2019s online voice service to be spoken. An " +
            "online brain you add with your own key receives what you say " +
            "to her."
    const val OPTIONAL_TITLE = "Only if you turn them on"
    /**
     * These custom getters re-read Edition.current on every access instead of caching a value when
     * the object initialises, so the text always follows the edition current at read time. The
     * internal functions take the edition as a parameter, so any variant can be built directly for
     * a given edition.
     */
    val GOOGLE: String get() = google(Edition.current)
    val CAMERA_WHY_EXTRA: String get() = cameraWhyExtra(Edition.current)
    val FACE_FOOTER: String get() = faceFooter(Edition.current)
    val PHONE_DATA: String get() = phoneData(Edition.current)
    /**
     * Two independent flags shape the text: contactsTools adds the contacts sentence, and basic
     * drops the floating-face mention. For example, a basic edition with contactsTools gets the
     * contacts sentence and a parenthesis that ends right after the quoted wake phrase.
     */
    internal fun phoneData(edition: Edition): String {
        // The leading space and "or" sit inside the non-empty value, so the empty basic case
        // leaves no stray spacing before the closing parenthesis.
        val tapNote = if (edition.basic) "" else " or tap her floating face"
        return "When you ask about your calendar, Flora reads up to 10 " +
            "events from the next 14 days on this phone (title, time and " +
            "place, not who is invited) and says them with the phone\u2019s offline " +
            "voice. To add an event she reads it back and waits for your yes." +
            (if (edition.contactsTools) {
                " Contacts works the same way: a name you ask about is looked up " +
                    "on this phone and its number or e-mail address is said back to " +
                    "you."
            } else {
                ""
            }) +
            " She looks only when you ask her, aloud or by typing, never " +
            "on her own. She can answer while another app is in front (when " +
            "you say \u201cHey Flora\u201d" + tapNote + "), but only while your phone is unlocked: " +
            "on a locked phone she says to unlock it first and reads and adds " +
            "nothing, and when the phone locks she hides what she said from " +
            "the chat. What she reads is not sent to your AI provider, to the " +
            "online voice or to Northwind Studio, and is not saved to her memory or " +
            "logs. The words you say to ask, such as an event name, are part " +
            "of your conversation and may be included in later conversation " +
            "sent to your AI provider. You give the permission in Android\u2019s " +
            "own box and can take it away under Android Settings, Apps, " +
            "Flora, Permissions."
    }
    /**
     * A when over a Boolean covers both cases, so it needs no else. Both variants open with ML_KIT
     * and list STATS_LIST, and they differ only in what follows the list.
     */
    internal fun google(edition: Edition): String = when (edition.basic) {
        false -> "$ML_KIT Google\u2019s data page says it does send " +
            "usage statistics: $STATS_LIST. Google gives no schedule, " +
            "and we have not measured how often. $MEDIAPIPE"
        // In the basic variant, the BASIC_BLOCKED paragraph takes the place of the remark about
        // schedule and measurement.
        true -> "$ML_KIT ML Kit normally also sends " +
            "Google usage statistics: $STATS_LIST. $BASIC_BLOCKED $MEDIAPIPE"
    }
    /**
     * This is a shorter counterpart of google(): a shared first sentence, then either the
     * usage-statistics remark or the blocked-route remark.
     */
    internal fun cameraWhyExtra(edition: Edition): String = when (edition.basic) {
        false -> "Face detection happens on this phone, and Google\u2019s terms say its " +
            "ML Kit component does not send the pictures or results to Google. " +
            "It may send Google usage statistics, such as your phone model " +
            "and app version (details under Help)."

        true -> "Face detection happens on this phone, and Google\u2019s terms say its " +
            "ML Kit component does not send the pictures or results to Google. " +
            "This edition blocks a Google usage-reporting route we observed " +
            "in our tests (details under Help)."
    }
    /**
     * Both variants start with the same storage sentence. Only the basic one points to a heading
     * whose wording matches GROUP.
     */
    internal fun faceFooter(edition: Edition): String = when (edition.basic) {
        false -> "Stored encrypted on this phone only. Google\u2019s ML Kit finds faces " +
            "here and reports usage statistics to Google; the pictures stay on the phone."

        true -> "Stored encrypted on this phone only. Face detection happens on this " +
            "phone. This edition blocks a Google " +
            "usage-reporting route we observed in our tests" +
            " (details under Help, What leaves this phone)."
    }
    /** Basic-edition note on the blocked reporting route and its limits. */
    const val BASIC_BLOCKED =
        "This edition blocks a Google reporting route we observed in our " +
            "tests: we removed the setting that tells Google\u2019s face-detection " +
            "component where to send those reports. Limited checks on one " +
            "phone on 20 October 2026 saw no matching connections: 7 of 7 " +
            "test runs of 100 seconds, against 1 of 7 for the unmodified " +
            "component, and 7 longer runs of the app itself with the face " +
            "finder running. Other reporting, other phones and later ML Kit " +
            "updates may differ, and we cannot see inside Google\u2019s encrypted traffic."

    /** The usage-statistics data types named in the Google notes. */
    const val STATS_LIST =
        "your phone\u2019s make, model and Android version, this app\u2019s name and " +
            "version, an installation number that is not meant to identify you, " +
            "and how the component performed (speed, errors, when it starts)"
}
