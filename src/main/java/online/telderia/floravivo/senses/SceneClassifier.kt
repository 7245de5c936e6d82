/*
 * Turns per-frame image labels with confidences into debounced Noticed and Gone events for each
 * scene kind. onLabels maps every label through mapLabel, keeps the best confidence per kind, then
 * advances that kind's KindState timers using the injected clock. A kind must stay at or above
 * presentConfidence for noticeDwellMs to be noticed, and below it for goneDwellMs to be dropped.
 * State carries across calls until reset clears it.
 */
package online.telderia.floravivo.senses

import online.telderia.floravivo.Clocks

class SceneClassifier(
    private val cfg: Config = Config(),
    private val clock: () -> Long = Clocks::elapsed,
) {

    enum class SceneKind { PERSON, DOG, CAT, HAND, FOOD, PLANT, SCREEN, OTHER }

    sealed class Event {
        data class Noticed(val kind: SceneKind) : Event()
        data class Gone(val kind: SceneKind) : Event()
    }

    data class Config(
        val presentConfidence: Float = 0.65f,
        val noticeDwellMs: Long = 600,
        val goneDwellMs: Long = 1_500,
    )

    /**
     * A timer value of 0 means that timer is not running.
     */
    private class KindState {
        var presentSince = 0L
        var absentSince = 0L
        var noticed = false
    }

    private val states = HashMap<SceneKind, KindState>()

    /**
     * Built from states on each read; kinds being timed but not yet noticed are left out.
     */
    val noticedKinds: Set<SceneKind>
        get() = states.filterValues { it.noticed }.keys

    fun onLabels(labels: List<Pair<String, Float>>): List<Event> {
        val now = clock()
        val events = ArrayList<Event>(2)

        // Highest confidence seen per kind in this frame.
        val best = HashMap<SceneKind, Float>()
        for ((raw, conf) in labels) {
            val k = mapLabel(raw)
            // OTHER never gets a state, so it never produces events.
            if (k == SceneKind.OTHER) continue
            val prior = best[k]
            if (prior == null || conf > prior) best[k] = conf
        }

        // Kinds tracked earlier but absent from this frame are processed with confidence 0, which
        // starts their absence timer.
        val kinds = HashSet<SceneKind>(states.keys).apply { addAll(best.keys) }
        for (kind in kinds) {
            val state = states.getOrPut(kind) { KindState() }
            val conf = best[kind] ?: 0f
            if (conf >= cfg.presentConfidence) {
                state.absentSince = 0
                if (state.presentSince == 0L) state.presentSince = now
                // With defaults, a 0.8 label at t=1000 sets presentSince=1000; at 1500 nothing
                // fires, at 1600 the gap is 600 and Noticed fires. One frame below 0.65 zeroes
                // presentSince and restarts the wait.
                if (!state.noticed && now - state.presentSince >= cfg.noticeDwellMs) {
                    state.noticed = true
                    events.add(Event.Noticed(kind))
                }
            } else {
                state.presentSince = 0
                if (state.absentSince == 0L) state.absentSince = now
                // Gone needs 1500 ms of unbroken weak frames; any strong frame clears absentSince.
                if (state.noticed && now - state.absentSince >= cfg.goneDwellMs) {
                    state.noticed = false
                    events.add(Event.Gone(kind))
                }
            }
        }
        return events
    }

    fun reset() { states.clear() }

    companion object {

        // Checked before single words so that e.g. "hot dog" is not taken for a dog.
        private val COMPOUNDS: List<Pair<String, SceneKind>> = listOf(
            "hot dog" to SceneKind.FOOD,
            "hotdog" to SceneKind.FOOD,
            "corn dog" to SceneKind.FOOD,
            "chili dog" to SceneKind.FOOD,
            "chilli dog" to SceneKind.FOOD,
            "dog food" to SceneKind.FOOD,
            "cat food" to SceneKind.FOOD,
        )

        fun mapLabel(raw: String): SceneKind {
            val l = raw.trim().lowercase()
            // "Hot Dogs" lowercases to the words hot and dogs, which match "hot dog" with the
            // plural rule, so it maps to FOOD instead of DOG.
            val compound = COMPOUNDS.firstOrNull { l.hasWord(it.first) }
            if (compound != null) return compound.second
            // The first matching branch wins, so "cat and dog" maps to DOG.
            return when {
                l.hasWord("dog") -> SceneKind.DOG
                l.hasWord("cat") -> SceneKind.CAT
                l.hasWord("person") || l.hasWord("selfie") -> SceneKind.PERSON
                l.hasWord("hand") || l.hasWord("finger") -> SceneKind.HAND
                l.hasWord("food") || l.hasWord("fruit") || l.hasWord("dish") ->
                    SceneKind.FOOD
                l.hasWord("plant") || l.hasWord("houseplant") || l.hasWord("flower") ->
                    SceneKind.PLANT
                l.hasWord("screen") || l.hasWord("television") || l.hasWord("mobile phone") ->
                    SceneKind.SCREEN
                else -> SceneKind.OTHER
            }
        }

        // True if the phrase occurs as consecutive whole words; the last word may carry a plural "s".
        private fun String.hasWord(phrase: String): Boolean {
            // Any run of non-letters splits words, so "dog's" becomes dog and s and still matches
            // "dog".
            val words = split(Regex("[^\\p{L}]+")).filter { it.isNotEmpty() }
            val want = phrase.split(" ")
            if (words.size < want.size) return false
            for (start in 0..words.size - want.size) {
                // "hands" matches "hand" and "mobile phones" matches "mobile phone", but the
                // plural s is accepted only on a phrase's last word.
                if (want.indices.all { words[start + it] == want[it] || (it == want.lastIndex && words[start + it] == want[it] + "s") }) {
                    return true
                }
            }
            return false
        }
    }
}
