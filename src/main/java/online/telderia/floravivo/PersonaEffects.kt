/*
 * Maps a Persona and a boldness value to a PersonaProfile of eye color, voice and chattiness
 * settings. band() splits boldness into three ranges, and both boldnessLabel and Jexi's switch
 * announcement depend on it. Only the Jexi profile changes with boldness: its numeric dials are
 * interpolated between fixed endpoints, while the other three personas return constant profiles.
 */
package online.telderia.floravivo

object PersonaEffects {

    /**
     * These literals exceed Int range and so are typed as Long, which matches the Long type of
     * PersonaProfile.restingEyeColor.
     */
    const val COLOR_FLORA_TEAL = 0xFF34E0E8
    const val COLOR_JEXI_AMBER = 0xFFFFB23E
    const val COLOR_FOCUSED_CYAN = 0xFF49C7FF
    const val COLOR_CALM_BLUE = 0xFF6E8CD8

    enum class BoldnessBand { CHEEKY, SASSY, UNHINGED }

    /**
     * The input is clamped first, so -5 counts as CHEEKY and 250 as UNHINGED. The value 33 is the
     * last CHEEKY value and 34 is the first SASSY one.
     */
    fun band(boldness: Int): BoldnessBand = when (boldness.coerceIn(0, 100)) {
        in 0..33 -> BoldnessBand.CHEEKY
        in 34..66 -> BoldnessBand.SASSY
        else -> BoldnessBand.UNHINGED
    }

    fun boldnessLabel(boldness: Int): String = when (band(boldness)) {
        BoldnessBand.CHEEKY -> "Cheeky"
        BoldnessBand.SASSY -> "Sassy"
        BoldnessBand.UNHINGED -> "Unhinged-but-kind"
    }

    /**
     * This default lies in the SASSY band (34..66).
     */
    const val DEFAULT_BOLDNESS = 45

    /**
     * Because t is clamped to 0..1, the result never leaves the a..b range.
     */
    private fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t.coerceIn(0f, 1f)

    /**
     * The boldness argument is read only in the JEXI branch. The when is exhaustive over Persona,
     * so a new enum value needs its own branch here.
     */
    fun profileFor(persona: Persona, boldness: Int = DEFAULT_BOLDNESS): PersonaProfile = when (persona) {
        Persona.FLORA -> PersonaProfile(
            persona = Persona.FLORA,
            displayName = "Flora",
            tagline = "Warm, smart, genuinely helpful — the standard.",
            restingEyeColor = COLOR_FLORA_TEAL,
            energy = 1.00f,
            ttsRate = 0.96f,
            ttsPitch = 0.98f,
            chattiness = 0.50f,
            switchAnnounce = "Hi — it's me, Flora. Good to be back.",
            greetings = listOf(
                "Hey, good to see you.",
                "Hi there — I see you.",
                "Welcome back.",
                "There you are. Hello.",
                "Oh, hello again.",
                "Good to have you back.",
            ),
        )

        Persona.JEXI -> {
            // Boldness is scaled to 0..1. With the default of 45, f is 0.45, giving energy
            // 1.25+0.65*0.45=1.5425, ttsRate 1.123, ttsPitch 1.0705 and chattiness 0.835.
            val f = boldness.coerceIn(0, 100) / 100f
            PersonaProfile(
                persona = Persona.JEXI,
                displayName = "Jexi",
                tagline = "Over-eager, sassy, cheeky, funny — with a boldness dial.",
                restingEyeColor = COLOR_JEXI_AMBER,
                energy = lerp(1.25f, 1.90f, f),
                ttsRate = lerp(1.06f, 1.20f, f),
                ttsPitch = lerp(1.03f, 1.12f, f),
                chattiness = lerp(0.70f, 1.00f, f),
                switchAnnounce = when (band(boldness)) {
                    // The announcement is chosen by the same clamped bands as boldnessLabel, so
                    // the spoken line and the label always agree.
                    PersonaEffects.BoldnessBand.CHEEKY ->
                        "Jexi here — keeping it cheeky. This'll be fun."
                    PersonaEffects.BoldnessBand.SASSY ->
                        "Jexi, reporting for duty. Ooh, this is gonna be good."
                    PersonaEffects.BoldnessBand.UNHINGED ->
                        "JEXI in the house — full send. Try and keep up."
                },
                greetings = listOf(
                    "Oh hey — there you are! Finally.",
                    "Look who it is! Missed me?",
                    "Heyyy. Took you long enough.",
                    "Well well well. Hello, you.",
                    "Ooh, you're back — I've got SO much to say.",
                ),
            )
        }

        Persona.FOCUSED -> PersonaProfile(
            persona = Persona.FOCUSED,
            displayName = "Focused",
            tagline = "Crisp, task-first, minimal chatter.",
            restingEyeColor = COLOR_FOCUSED_CYAN,
            energy = 0.75f,
            ttsRate = 1.05f,
            ttsPitch = 0.98f,
            chattiness = 0.12f,
            switchAnnounce = "Focused mode. Ready.",
            greetings = listOf(
                "Hello. Ready when you are.",
                "Hi. What's first?",
                "Back. Let's get to it.",
            ),
        )

        Persona.CALM -> PersonaProfile(
            persona = Persona.CALM,
            displayName = "Calm",
            tagline = "Gentle, slow, soothing — for winding down.",
            restingEyeColor = COLOR_CALM_BLUE,
            energy = 0.55f,
            ttsRate = 0.85f,
            ttsPitch = 0.96f,
            chattiness = 0.08f,
            switchAnnounce = "Calm mode. I'm here, take your time.",
            greetings = listOf(
                "Hello. It's good to see you.",
                "Hi there. I'm right here.",
                "Welcome back. Breathe easy.",
            ),
        )
    }
}
