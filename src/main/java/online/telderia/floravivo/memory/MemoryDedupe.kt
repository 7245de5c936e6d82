/*
 * Decides which extracted memory operations in a batch survive. Each fact is keyed by its
 * normalized text and its case-folded person. filter seeds a map of stored rows and a map of which
 * stored id holds each (person, key) slot. plan then sorts the ops, applies deletes first, retries
 * updates until none can move, and drops duplicate adds. Last, it holds back deletes whose fact a
 * dropped operation still names, and each dropped operation leaves a reason string.
 */
package online.telderia.floravivo.memory

import java.util.Locale

/**
 * Filters extracted memory operations: drops invalid, repeated and duplicate ones and
 * checks updates and deletes against the stored facts.
 */
object MemoryDedupe {

    /** Words whose presence signals the captured turn was a question, not a fact to keep. */
    private val QUESTION_CLAUSE = Regex(
        "(^|[.!;]\\s*|\\s)(what|who|where|when|why|how|which)\\s+(is|are|was|were|do|does|did|can|should|would)\\b",
        RegexOption.IGNORE_CASE,
    )

    /**
     * True only when both texts normalize to the same non-empty key, so two texts that both
     * normalize to nothing never count as restating each other.
     */
    fun restates(a: String, b: String): Boolean {
        val key = FactNormalizer.key(a)
        return key.isNotEmpty() && key == FactNormalizer.key(b)
    }

    /** ASCII case-folded handle for duplicate keys only; the stored display name remains unchanged. */
    fun personKey(person: String): String =
        person.trim().map { if (it in 'A'..'Z') it + ('a' - 'A') else it }.joinToString("")

    /**
     * skipped lists one reason per rejected operation in batch order, then the conflict and
     * missing-update reports.
     */
    data class Result(val kept: List<MemoryExtractor.MemoryOp>, val skipped: List<String>)
    data class Row(
        val key: String,
        val person: String,
        /** Stored fact text. */
        val text: String = "",
    )

    /**
     * [existing] carries the stored facts that updates and deletes are checked against.
     */
    fun filter(
        ops: List<MemoryExtractor.MemoryOp>,
        existing: List<MemoryExtractor.Known>,
    ): Result {
        // rows keeps every stored fact by id; occupied keeps, for each non-empty (person, key)
        // pair, only the first id seen, because putIfAbsent ignores later ids with the same fact.
        val rows = LinkedHashMap<String, Row>()
        val occupied = HashMap<Pair<String, String>, String>()
        for (known in existing) {
            val row = Row(FactNormalizer.key(known.text), personKey(known.person), known.text)
            rows[known.id] = row
            if (row.key.isNotEmpty()) occupied.putIfAbsent(row.person to row.key, known.id)
        }
        return plan(ops, rows, occupied, dedupeAdds = true)
    }
    /** Refuses only prose shaped like a question. */
    fun looksGarbled(text: String): Boolean {
        val trimmed = text.trim()
        if (trimmed.contains('?')) return true
        val match = QUESTION_CLAUSE.find(trimmed) ?: return false
        // A question clause counts only after at least three words: in "She asked me what is due"
        // the text before the match is "She asked me", three words, so it is refused, while "Tell
        // me what is due" has two and passes.
        val before = trimmed.substring(0, match.range.first)
        return before.split(' ').count { it.isNotBlank() } >= 3
    }

    private fun admissible(o: MemoryExtractor.MemoryOp): Boolean {
        if (!MemoryIdentityGuard.permits(o)) return false
        // Deletes carry no text, so only the identity check applies to them.
        if (o.op == MemoryExtractor.Op.DELETE) return true
        val text = o.text.trim()
        val person = o.person.trim()
        if (!MemoryExtractor.hasContent(text)) return false
        if (MemoryExtractor.carriesSecret(text, person)) return false
        if (LocalMemoryStore.tooLong(text, person)) return false
        return true
    }

    fun plan(
        ops: List<MemoryExtractor.MemoryOp>,
        rows: Map<String, Row>,
        holders: Map<Pair<String, String>, String>,
        dedupeAdds: Boolean,
        strict: Boolean = false,
    ): Result {
        // Indexed by op position, so reasons come out in batch order whichever phase sets them.
        val skipped = arrayOfNulls<String>(ops.size)
        val firstSourceUse = LinkedHashMap<String, Int>()
        // Records the first admissible update or delete for each id; any later one naming the same
        // id is skipped as a repeat, so at most one change per stored fact goes through.
        ops.forEachIndexed { i, op ->
            if (op.op != MemoryExtractor.Op.ADD && op.id != null && admissible(op)) {
                firstSourceUse.putIfAbsent(op.id, i)
            }
        }
        val deletes = mutableListOf<Int>()
        val updates = mutableListOf<Int>()
        val adds = mutableListOf<Int>()
        val repairIntents = mutableListOf<MemoryExtractor.MemoryOp>()
        ops.forEachIndexed { i, op ->
            val id = op.id
            when {
                op.op == MemoryExtractor.Op.ADD ->
                    if (admissible(op)) adds += i
                    else {
                        skipped[i] = "skip-invalid: add ${op.text.take(80)}"
                        // Rejected adds and updates become repair intents, whose text is later
                        // used to hold back deletes.
                        repairIntents += op
                    }
                // A delete without an id gets no skip reason here and is never kept.
                id == null ->
                    if (op.op == MemoryExtractor.Op.UPDATE) {
                        skipped[i] = "skip-invalid: update without an id"
                        repairIntents += op
                    }
                !admissible(op) -> {
                    skipped[i] = "skip-invalid: ${op.op.name.lowercase(Locale.ROOT)} $id"
                    if (op.op == MemoryExtractor.Op.UPDATE) repairIntents += op
                }
                firstSourceUse[id] != i -> {
                    skipped[i] = "skip-repeat: ${op.op.name.lowercase(Locale.ROOT)} $id"
                    if (op.op == MemoryExtractor.Op.UPDATE) repairIntents += op
                }
                op.op == MemoryExtractor.Op.DELETE -> deletes += i
                else -> updates += i
            }
        }
        // Works on copies because rows is read again at the end to find the fact each delete
        // originally removed.
        val currentRows = rows.toMutableMap()
        val occupiedHolders = holders.toMutableMap()
        // Deletes free their slots before updates claim a new occupancy.
        for (index in deletes) {
            val id = ops[index].id!!
            val old = currentRows[id]
            // The slot is freed only if this id is its recorded holder.
            if (old != null && occupiedHolders[old.person to old.key] == id) {
                occupiedHolders.remove(old.person to old.key)
            }
            currentRows.remove(id)
        }
        val pendingUpdates = updates.toMutableList()
        val applied = mutableListOf<Int>()
        val missingUpdates = mutableListOf<MemoryExtractor.MemoryOp>()
        var changed = true
        // Repeats passes until one makes no progress. Suppose A's new text is B's current fact and
        // B is changing to something else. A waits in the first pass while B moves, and A claims
        // the freed slot in the next pass. Two updates that swap each other's facts never move and
        // stay pending.
        while (changed && pendingUpdates.isNotEmpty()) {
            changed = false
            val iterator = pendingUpdates.iterator()
            while (iterator.hasNext()) {
                val i = iterator.next()
                val op = ops[i]
                val id = op.id!!
                val old = currentRows[id]
                if (old == null) {
                    // An update whose id has no row, unknown or deleted in this batch, is kept as
                    // it is unless strict, where it is reported as missing.
                    if (strict) missingUpdates += op else applied += i
                    iterator.remove()
                    changed = true
                    continue
                }
                // A blank person keeps the row's current person; otherwise the new person is
                // case-folded like stored ones.
                val person = if (op.person.isBlank()) old.person
                else MemoryDedupe.personKey(op.person)
                val key = FactNormalizer.key(op.text)
                val holder = occupiedHolders[person to key]
                // Waits while a different id holds the target slot; an update onto its own slot or
                // to an empty key goes ahead.
                if (key.isNotEmpty() && holder != null && holder != id) continue
                // Releases the old slot before claiming the new one, so a waiting update can take
                // it in the next pass.
                if (occupiedHolders[old.person to old.key] == id) occupiedHolders.remove(old.person to old.key)
                if (key.isNotEmpty()) occupiedHolders[person to key] = id
                currentRows[id] = Row(key, person, op.text)
                applied += i
                iterator.remove()
                changed = true
            }
        }
        // Updates still blocked here wait on each other. Without strict they are kept as
        // they are; with strict they are reported as conflicts.
        val cyclicUpdates = if (strict) emptyList() else pendingUpdates.toList()
        pendingUpdates.removeAll(cyclicUpdates.toSet())
        val addedTexts = HashMap<Pair<String, String>, String>()
        val admittedAdds = mutableListOf<MemoryExtractor.MemoryOp>()
        for (index in adds) {
            val op = ops[index]
            // Adds are compared only with earlier adds of this batch, not with stored rows; an
            // empty key is never a duplicate.
            if (dedupeAdds) {
                val person = MemoryDedupe.personKey(op.person)
                val key = FactNormalizer.key(op.text)
                if (key.isNotEmpty()) {
                    val duplicate = addedTexts[person to key]
                    if (duplicate != null) {
                        skipped[index] = "skip-dup: ${op.text.take(80)} ~ ${duplicate.take(80)}"
                        continue
                    }
                    addedTexts[person to key] = op.text
                }
            }
            admittedAdds += op
        }
        val filteredDeletes = deletes.toMutableList()
        val conflicts = pendingUpdates.map { ops[it] }
        val unresolved = conflicts + repairIntents + missingUpdates
        val repairItems = conflicts.map { "skip-conflict: update ${it.id}" } +
            missingUpdates.map { "skip-missing: update ${it.id}" }
        // The (person, key) facts that kept updates and adds will hold; an update applied without
        // a row adds nothing.
        val claimedTuples = HashSet<Pair<String, String>>()
        for (index in applied) {
            val row = currentRows[ops[index].id!!]
            if (row != null) claimedTuples += row.person to row.key
        }
        for (op in admittedAdds) {
            claimedTuples += MemoryDedupe.personKey(op.person) to FactNormalizer.key(op.text)
        }
        // A delete is held back while an operation that was not carried out still names
        // the fact it would remove, unless a kept operation already holds that fact.
        for (source in unresolved) {
            // The op's own person when given, an empty person for an add without one, else the
            // stored row's person; null lets any person match.
            val candidatePerson = if (source.person.isNotBlank()) {
                MemoryDedupe.personKey(source.person)
            } else if (source.op == MemoryExtractor.Op.ADD) {
                ""
            } else {
                source.id?.let { rows[it]?.person }
            }
            val candidateKey = FactNormalizer.key(source.text)
            val restored = when {
                // A source with an empty key matches nothing, so every remaining delete is held
                // back.
                candidateKey.isEmpty() -> filteredDeletes.toList()
                claimedTuples.any {
                    (candidatePerson == null || it.first == candidatePerson) && it.second == candidateKey
                } -> emptyList()
                else -> filteredDeletes.filter { index ->
                    val row = ops[index].id?.let { rows[it] }
                    row != null && (candidatePerson == null || row.person == candidatePerson) &&
                        row.key == candidateKey
                }
            }
            for (index in restored) {
                filteredDeletes.remove(index)
                skipped[index] = "keep-merge-source: delete ${ops[index].id}"
            }
        }
        // Order is deletes, then updates in the order they were applied, then cyclic updates, then
        // adds.
        val kept = filteredDeletes.map { ops[it] } + (applied + cyclicUpdates).map { ops[it] } + admittedAdds
        return Result(
            kept = kept,
            skipped = skipped.filterNotNull() + repairItems,
        )
    }
}
