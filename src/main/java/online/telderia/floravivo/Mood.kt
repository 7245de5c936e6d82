package online.telderia.floravivo

/** Flora's mood. */
enum class Mood { IDLE, LISTENING, THINKING, SPEAKING, HAPPY, RESTING }
