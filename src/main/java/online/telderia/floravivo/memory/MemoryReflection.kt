/*
 * Builds the daily memory-consolidation prompt for the model and decides when that pass may run.
 * The system prompt sets the rules and the JSON reply shape. userPrompt lists today's turns and
 * then the stored memories with their ids, marks garbled ones and truncates all text to fixed
 * lengths. shouldRun gates the pass on charging, an hour window and a minimum gap since the last
 * run.
 */
package online.telderia.floravivo.memory

/**
 * Once a day, revisit everything Flora remembers plus the day's conversation,
 * and let the model consolidate — update or drop memories today overturned or
 * refined, and add durable things not yet stored. Prompt building and the
 * scheduling check only.
 */
object MemoryReflection {

    /** One conversation turn from today, flattened for the prompt. */
    data class Turn(val at: Long, val person: String, val user: String, val flora: String)

    /**
     * Interpolated into SYSTEM_PROMPT, so changing it changes the cap the model is told about;
     * nothing here enforces it on the reply.
     */
    const val MAX_OPS = 10
    /**
     * userPrompt lists only the first 200 memories in the order given; the rest are not shown to
     * the model.
     */
    const val MAX_SHOWN = 200

    val SYSTEM_PROMPT = """
        You are tidying the long-term memory of a personal voice companion called Flora, once a day.
        You get today's conversation turns and every memory she currently holds (with ids).
        Produce operations to keep memory accurate and compact:
        - NEVER "add" something an existing memory already says, even in different words. If today
          changed or refined it, "update" that memory (keep its id) instead.
        - Two memories that say the same thing: "update" one to the best wording, "delete" the other.
          Memories that differ in any detail are NOT the same: "and" vs "or", a "not", a number, a
          name, or who did what to whom. Keep both. When unsure, keep both.
        - A memory marked (garbled) has a question or chatter glued onto it: "update" it to just the
          fact, or "delete" it if no fact is left.
        - "delete" memories that are clearly outdated, contradicted, or trivial.
        - "add" only durable facts from today that no memory holds yet, plus at most ONE short event
          memory for something that HAPPENED today (not a plan already stored). Skip it if nothing did.
        - Never store secrets (passwords, PINs, codes, card/bank/ID numbers, keys).
        - At most $MAX_OPS operations. Prefer fewer, confident ones. {"ops":[]} is a fine answer.
        Reply with JSON only, exactly:
        {"ops":[{"op":"add|update|delete","id":"<existing id or empty>","text":"...","kind":"fact|preference|plan|relationship|event|routine","person":"<name or empty>","importance":1}]}
    """.trimIndent()

    fun userPrompt(dayLabel: String, turns: List<Turn>, facts: List<MemoryExtractor.Known>): String = buildString {
        append("Today (").append(dayLabel).append(") — conversation:\n")
        if (turns.isEmpty()) append("(no conversation today)\n")
        // Only the last 80 turns are kept. The placeholder line above appears only when the list
        // is empty.
        turns.takeLast(80).forEach { t ->
            append("User")
            // Person labels are whitespace-collapsed and cut to 40 chars; a blank person drops the
            // parenthesis entirely.
            val who = MemoryRanker.fit(t.person, MemoryRanker.MAX_LABEL_CHARS)
            if (who.isNotEmpty()) append(" (").append(who).append(")")
            append(": ").append(t.user.take(300)).append("\nFlora: ").append(t.flora.take(200)).append('\n')
        }
        append("\nCurrent memories:\n")
        if (facts.isEmpty()) append("(none)\n")
        facts.take(MAX_SHOWN).forEach { f ->
            append("[").append(f.id).append("] ")
            val about = MemoryRanker.fit(f.person, MemoryRanker.MAX_LABEL_CHARS)
            if (about.isNotEmpty()) append("(about ").append(about).append(") ")
            // The tag pairs with the prompt rule telling the model to update or delete garbled
            // memories.
            if (MemoryDedupe.looksGarbled(f.text)) append("(garbled) ")
            append(f.text.take(200)).append('\n')
        }
    }

    /** Whether a reflection pass is due. Charging + quiet hours + at most one run
     *  per cooldown window. */
    fun shouldRun(
        charging: Boolean,
        localHour: Int,
        nowMs: Long,
        lastRunMs: Long,
        startHour: Int = 1,
        endHour: Int = 5,
        minGapMs: Long = 20L * 3600_000L,
    ): Boolean {
        // The hour window is half-open: with the defaults, hours 1 to 4 qualify and 5 does not.
        // For example, a run at 02:00 allows the next one from 22:00 the following day, so the
        // earliest in-window hour is 01:00.
        return charging && startHour <= localHour && localHour < endHour && nowMs - lastRunMs >= minGapMs
    }
}
