/*
 * Decides which episodes feed reflection: those with source "local:canvas" or a source starting
 * with "canvas:" are dropped, and the rest become reflection turns in order.
 */
package online.telderia.floravivo.memory

/** Canvas episodes are not learned from. */
object MemoryEpisodePolicy {
    fun canLearn(source: String): Boolean =
        source != "local:canvas" && !source.startsWith("canvas:")

    fun reflectionTurns(episodes: List<Episode>): List<MemoryReflection.Turn> =
        episodes
            .filter { canLearn(it.source) }
            .map { MemoryReflection.Turn(it.at, it.person, it.userText, it.replyText) }
}
