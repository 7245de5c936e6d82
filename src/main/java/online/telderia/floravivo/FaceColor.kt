package online.telderia.floravivo

import java.util.Locale

/** Palette for the face color; AUTOMATIC follows the persona color. */
enum class FaceColor(val id: String, val displayName: String, private val argb: Long?) {
    AUTOMATIC("automatic", "Automatic", null),
    TEAL("teal", "Teal", 0xFF34E0E8),
    BLUE("blue", "Blue", 0xFF8CA6FF),
    AMBER("amber", "Amber", 0xFFFFCF7A),
    VIOLET("violet", "Violet", 0xFFB49DFF),
    PINK("pink", "Pink", 0xFFF4A3C5),
    GREEN("green", "Green", 0xFF63DAB3),
    WHITE("white", "White", 0xFFD5ECEC);

    /**
     * Only AUTOMATIC has no argb, so it alone yields the persona color.
     */
    fun resolve(personaColor: Long): Long = argb ?: personaColor

    companion object {
        val DEFAULT = AUTOMATIC
        /** Unknown or missing ids fall back to the default. */
        fun fromId(id: String?): FaceColor {
            // Trim and lowercase with Locale.ROOT so " Teal " matches and device locale can't
            // change case mapping.
            val value = id?.trim()?.lowercase(Locale.ROOT)
            return entries.firstOrNull { it.id == value } ?: DEFAULT
        }
    }
}
