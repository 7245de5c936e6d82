package online.telderia.floravivo

import kotlin.random.Random

/**
 * Pool of short greeting openers per persona. Pure object — no Android deps.
 */
object ProactiveOpeners {

    val FLORA = listOf(
        "Morning. I'm here if you need anything.",
        "Morning — hope you slept well.",
        "Good morning. Just say the word if you need me.",
        "Morning. Whenever you're ready.",
    )

    val JEXI = listOf(
        "Morning, sunshine! Ready when you are.",
        "Well, good morning. I'm all ears.",
        "Morning! Shout if you need a hand.",
    )

    val FOCUSED = listOf(
        "Morning. Ready when you are.",
        "Good morning. Say the word.",
    )

    val CALM = listOf(
        "Good morning. Take your time.",
        "Morning. I'm right here, no rush.",
    )

    /**
     * This when over Persona has no else, so a new Persona value must get a pool here before the
     * code compiles.
     */
    fun forPersona(persona: Persona): List<String> = when (persona) {
        Persona.FLORA    -> FLORA
        Persona.JEXI     -> JEXI
        Persona.FOCUSED  -> FOCUSED
        Persona.CALM     -> CALM
    }

    /**
     * Pick one opener for [persona], optionally avoiding [avoid] for variety.
     * Falls back to the full pool if every alternative is blocked.
     */
    fun pick(persona: Persona, avoid: String? = null): String {
        val pool = forPersona(persona)
        // Leaving out avoid keeps the last opener from repeating. If every entry equals avoid,
        // ifEmpty restores the full pool. random() throws on an empty list, so each pool needs at
        // least one entry.
        val choices = pool.filter { it != avoid }.ifEmpty { pool }
        return choices.random(Random.Default)
    }
}
