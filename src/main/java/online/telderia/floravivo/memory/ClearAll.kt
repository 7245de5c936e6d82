package online.telderia.floravivo.memory

// Wipes facts, episodes and people, in that order.
internal suspend fun clearAll(store: LocalMemoryStore) {
    // If one clear throws, the later tables are left untouched.
    store.dao.clear()
    store.dao.clearEpisodes()
    store.dao.clearPeople()
}
