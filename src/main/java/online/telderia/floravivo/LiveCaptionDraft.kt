/*
 * Collects live caption fragments for user and assistant, drops duplicates by event id, and
 * rebuilds each speaker's text ordered by start time, then end time, then arrival. The oldest
 * fragments are discarded to stay within size limits, which sets omittedEarlier; revision rises on
 * each user fragment and on clear.
 */
package online.telderia.floravivo

internal class LiveCaptionDraft {
    enum class Speaker { USER, ASSISTANT }

    var revision = 0L
        private set
    var omittedEarlier = false
        private set

    private data class Fragment(
        val id: String,
        val speaker: Speaker,
        val delta: String,
        val start: Double,
        val end: Double,
        val order: Long,
    )

    private var order = 0L
    private val fragments = mutableListOf<Fragment>()
    private val seen = linkedSetOf<String>()

    fun append(speaker: Speaker, eventId: String, delta: String, startMs: Double, endMs: Double): Boolean {
        require(eventId.length in 1..256)
        require(delta.length <= 6_000)
        require(startMs.isFinite() && endMs.isFinite() && startMs >= 0 && endMs >= startMs)
        if (eventId in seen) return false
        // Seen ids outlast trimmed fragments, so 4,096 distinct events is the cap until clear.
        require(seen.size < 4_096) { "Live caption event limit reached" }
        seen.add(eventId)
        fragments += Fragment(eventId, speaker, delta, startMs, endMs, order++)
        if (speaker == Speaker.USER) revision += 1
        // The oldest-appended fragments go first; for example, a 6,000-char delta can push out
        // earlier ones until the total is at most 8,000.
        while (fragments.size > 400 || fragments.sumOf { it.delta.length } > 8_000) {
            fragments.removeAt(0)
            omittedEarlier = true
        }
        return true
    }

    fun text(speaker: Speaker) =
        fragments.asSequence()
            .filter { it.speaker == speaker }
            .sortedWith(compareBy<Fragment> { it.start }.thenBy { it.end }.thenBy { it.order })
            .joinToString("") { it.delta }

    fun editableRequest(): String {
        val recognized = text(Speaker.USER).takeLast(2_000)
        // Clipping can split a surrogate pair; drop the orphaned low surrogate.
        return if (recognized.firstOrNull()?.isLowSurrogate() == true) recognized.drop(1)
        else recognized
    }

    fun clear() {
        fragments.clear()
        seen.clear()
        revision += 1
        omittedEarlier = false
    }
}
