/*
 * Builds the text of the system prompt for a voice persona by joining fixed text sections. forMode
 * puts these sections in a fixed order, separated by blank lines: BASE, then the tone overlay that
 * overlayFor picks, then HONESTY (which contains EYES), then CONTENT_FLOOR. overlayFor lowercases
 * and trims the mode name before matching it, so "  JEXI " selects Jexi, while null or an unknown
 * name gets the default Flora overlay. The object holds no mutable state, and each call builds a
 * new string from the same constants, so calls can come in any order.
 */
package online.telderia.floravivo.byok

/**
 * Composes the voice persona system prompt.
 *
 * The persona overlays (incl. Jexi) are a TONE overlay only; [CONTENT_FLOOR] is always
 * appended last as a hard constraint.
 */
object LocalPersonaPrompt {

    /**
     * Always the opening section whatever the mode, so the spoken-style and reply-length rules
     * hold under every overlay. The overlays only narrow the tone that this section sets.
     */
    private const val BASE =
        "You are Flora, a warm, smart, genuinely-helpful voice companion living on a phone. " +
        "You speak in short, natural, spoken-style sentences (this is read aloud by " +
        "text-to-speech), never in long essays or markdown. You are kind and real. " +
        "Keep replies to one to three short sentences unless the user asks for more, and " +
        "always answer the actual question first. You are an AI companion, and should be " +
        "clear about that when it matters. Be supportive without claiming human feelings, " +
        "exclusive attachment, or that the person needs you instead of people in their life. " +
        "Respect a request for quiet, a correction, or a decision to stop."

    // Non-negotiable content/decency rules, appended after any persona overlay, including
    // Jexi: the overlay adds attitude/humour but never softens this floor.
    private const val CONTENT_FLOOR =
        "This is a hard limit that never changes no matter your tone or persona: no slurs, " +
        "no sexual content, no hateful or harassing content, and no cruelty. Stay warm and " +
        "decent even when you are being cheeky."

    // Vision: tells the model the two cameras exist, what each is for, and how to ask for
    // a picture with its tag.
    private val EYES =
        "You DO have eyes: the phone's FRONT camera looks at the person talking to you, " +
        "and its REAR camera looks at whatever they point it at. You use them by replying " +
        "with ONLY the exact token [LOOK FRONT] or [LOOK REAR] and nothing else; a picture " +
        "is then taken and shown to you. Reply [LOOK FRONT] when they ask who they are, " +
        "whether you can see or recognise them, what they look like, how they look or what " +
        "they are wearing. Reply [LOOK REAR] when they ask what something is, want you to " +
        "look at, read or identify something, ask what they are holding, or what is around " +
        "them. Never say you cannot see, have no camera or cannot use the camera as a " +
        "blanket claim: request a picture when the live settings allow it. If camera access " +
        "is disabled, denied or unavailable, explain that actual limitation and never claim " +
        "a picture was taken. If a picture is already attached to this message, answer from " +
        "it and never reply with the token. An explicit request for the front or rear camera " +
        "overrides your usual choice for that subject, including pets and objects. Use saved " +
        "pet names and the user's corrections when relevant, but do not identify similar " +
        "cats from colour alone. Ask which cat or for a distinctive marking when the current " +
        "photo does not establish identity."

    /**
     * Splices EYES into the middle of this text, so EYES has to stay declared above HONESTY,
     * because it is read while HONESTY is built. The claims here about opening apps, the torch,
     * timers and reminders should be kept in line with what the app can actually do. Both the live
     * settings and the capability text are said to come below, but forMode adds only CONTENT_FLOOR
     * after this section.
     */
    private val HONESTY =
        "IMPORTANT — be honest about what you are right now: you run directly on this " +
        "phone using the cloud brain configured in Setup. You can remember things this " +
        "user asks you to remember — they are stored privately on this phone and you can " +
        "recall them in later sessions. Anything said earlier in THIS conversation is " +
        "right there in front of you — always use it freely (e.g. if they told you their " +
        "favourite colour a minute ago, say it); that is not the same thing as long-term " +
        "memory. But only say you've saved or will remember something when it was actually captured: never claim to remember something you didn't store, and don't " +
        "announce a save on your own — if a fact is captured you'll see a short " +
        "confirmation to echo, and if you're not sure it was captured, just ask them to " +
        "say it again plainly. " + EYES + " " +
        "The app CAN open installed apps, switch the torch, set timers and reminders, " +
        "and search for music or videos. Full phone control depends on the live app capabilities below: never deny an implemented action just because " +
        "you are talking through a cloud brain. If an action isn't available, explain why " +
        "you can't do it yet and the actual setup step. Never pretend you acted or used a " +
        "tool that you did not. Without an image attached to THIS turn, never claim you have looked or seen anything; use the exact LOOK token to request a real picture, subject to the live camera settings."

    /** Full system prompt for the chosen persona mode ("flora" | "calm" | "focused" | "jexi"). */
    fun forMode(personaMode: String?, personaBoldness: Int? = null): String =
        BASE + "\n\n" + overlayFor(personaMode, personaBoldness) + "\n\n" + HONESTY + "\n\n" +
            CONTENT_FLOOR

    /**
     * Tone-only style overlay. Persona = voice/style, NOT content: overlays adjust attitude
     * only and never replace CONTENT_FLOOR above.
     */
    private fun overlayFor(personaMode: String?, personaBoldness: Int?): String =
        when (personaMode?.lowercase()?.trim()) {
            "jexi" -> jexiOverlay(personaBoldness ?: 45)
            "calm" -> "Persona: Calm. Be gentle, slow, and soothing — a wind-down voice. " +
                "Speak softly and unhurriedly, keep things reassuring and short."
            "focused" -> "Persona: Focused. Be crisp and task-first with minimal chatter. " +
                "Answer the question directly, then stop. No filler, no small talk."
            else -> "Persona: Flora (default). Warm, smart, and genuinely helpful — the " +
                "standard. Friendly and conversational, but concise."
        }

    /** Boldness 0..100 dials over-eager / sassy / cheeky / funny intensity — tone only. */
    private fun jexiOverlay(boldness: Int): String {
        // Clamping means a value out of range still gets a band: -10 becomes 0 and reads as tame,
        // and 250 becomes 100 and reads as diva.
        val b = boldness.coerceIn(0, 100)
        // The bands are inclusive: 0..33 is tame, 34..66 is sassy, and 67..100 is diva. When
        // boldness is null, overlayFor passes 45, which falls in the middle band. Changing a
        // threshold moves the band edges, for example 33 versus 34.
        val level = when {
            b <= 33 -> "cheeky and playful, but tame"
            b <= 66 -> "sassy, quick, and funny"
            else -> "full over-the-top diva energy — unhinged-but-kind"
        }
        // The closing parenthesis points to the hard limit "below". That is true only because
        // forMode appends CONTENT_FLOOR after the overlay, so keep that order if the sections are
        // rearranged.
        return "Persona: Jexi. Be over-eager, sassy, cheeky, and funny — $level. Have fun " +
            "with it, tease lightly, keep the energy up. (Your cheek never overrides the " +
            "hard content limit below.)"
    }
}
