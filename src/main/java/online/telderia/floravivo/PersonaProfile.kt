package online.telderia.floravivo

/**
 * The complete behavioural profile for one Persona — a flat record
 * of every dial that differs between modes.
 */
data class PersonaProfile(
    val persona: Persona,
    val displayName: String,
    val tagline: String,

    /** Resting eye tint as an ARGB value. */
    val restingEyeColor: Long,

    /** Energy multiplier — Jexi is livelier, Calm gentler. */
    val energy: Float,

    /** TTS rate / pitch for this persona. */
    val ttsRate: Float,
    val ttsPitch: Float,

    /** How chatty / proactive each persona is, 0.0 = silent .. 1.0. */
    val chattiness: Float,

    /** Voice line announcing a switch to this persona. */
    val switchAnnounce: String,

    /** Per-persona greeting pool. */
    val greetings: List<String>,
)
