package online.telderia.floravivo.memory

import java.util.UUID

/**
 * Land one fact: merge it into a similar existing row, or insert it as a new one.
 * Returns the effective row and whether it was newly inserted.
 */
internal suspend fun rememberOutcome(
    store: LocalMemoryStore,
    key: String,
    person: String,
    keepExisting: Boolean,
    restored: LocalMemoryStore.RestoredTimes?,
    importance: Int,
    clean: String,
    kind: String,
    source: String,
): Pair<Fact, Boolean> {
    val dao = store.dao
    // The match is looked up by the same key a new row stores as `normalizedKey`, scoped to `person`.
    val existing = dao.findSimilar(key, person)
    // Test seam between the dedup read and the write below.
    store.beforeDedupWrite()
    val now = store.now()

    val effective =
        if (existing != null) {
            val updated =
                when {
                    // Keep the existing row unchanged.
                    keepExisting -> {
                        existing
                    }
                    // No restored times: refresh the row with the new content.
                    restored == null -> {
                        // Importance never drops: existing 4 with incoming 9 (clamped to 5) gives
                        // 5; incoming 2 keeps 4.
                        existing.copy(
                            text = clean,
                            kind = kind,
                            importance = maxOf(existing.importance, importance.coerceIn(1, 5)),
                            updatedAt = now,
                            deleted = false,
                            person = existing.person.trim(),
                        )
                    }
                    else -> {
                        // The later content wins outright, text and kind together (imported iff
                        // its write was later); `createdAt`/`updatedAt` keep each side's earliest/
                        // latest; the row stays live.
                        val importedIsLater = restored.updatedAt > existing.updatedAt
                        // On equal `updatedAt` the existing text and kind are kept.
                        existing.copy(
                            text = if (importedIsLater) clean else existing.text,
                            kind = if (importedIsLater) kind else existing.kind,
                            importance = maxOf(existing.importance, importance.coerceIn(1, 5)),
                            createdAt = minOf(existing.createdAt, restored.createdAt),
                            updatedAt = maxOf(existing.updatedAt, restored.updatedAt),
                            deleted = false,
                            person = existing.person.trim(),
                        )
                    }
                }
            // Only write when something changed.
            if (updated != existing) {
                dao.update(updated)
            }
            updated to false
        } else {
            val fact =
                Fact(
                    id = UUID.randomUUID().toString(),
                    text = clean,
                    kind = kind,
                    importance = importance.coerceIn(1, 5),
                    source = source,
                    createdAt = restored?.createdAt ?: now,
                    updatedAt = restored?.updatedAt ?: now,
                    normalizedKey = key,
                    person = person,
                )
            dao.insert(fact)
            // True only on this insert path; merges report false even when written.
            fact to true
        }

    return effective
}
