package online.telderia.floravivo

object PersonaContract {

    /** Integer 0..100, higher = cheekier. See [PersonaEffects.band]. */
    const val FIELD_BOLDNESS = "persona_boldness"

    /** One of [Persona] ids. Flora is the warm default; Jexi is the cheeky pal. */
    const val FIELD_MODE = "persona_mode"

    /**
     * Out-of-range values pin to the ends: 150 gives 100, -5 gives 0.
     */
    fun clampBoldness(b: Int): Int = b.coerceIn(0, 100)
}
