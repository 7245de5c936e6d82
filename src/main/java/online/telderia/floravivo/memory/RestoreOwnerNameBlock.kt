package online.telderia.floravivo.memory

/** Herstelt de eigenaarsnaam uit een export. Is de naam al gelijk aan de huidige, of is de levende
 * rij nieuwer dan de export, dan blijft de huidige naam staan (KNOWN) en worden de overige
 * owner-name-rijen opgeruimd. Anders wordt de geëxporteerde naam geschreven: NEW als er nog geen
 * naam was, anders KNOWN. */
internal suspend fun LocalMemoryStore.restoreOwnerNameBlock(
    name: String,
    exportedUpdatedAt: Long,
): LocalMemoryStore.IdentityRestore {
    val live = dao.byId("flora-owner-name")?.takeUnless { it.deleted }
    val current = ownerName()
    // A live row newer than the export wins even with a different name; on equal times the export
    // name is written.
    if (current == name || (live != null && live.updatedAt > exportedUpdatedAt)) {
        // Zelfde naam maar een nieuwere export: neem het tijdstip van de export over.
        if (current == name && live != null && exportedUpdatedAt > live.updatedAt) {
            dao.update(live.copy(updatedAt = exportedUpdatedAt))
        }
        dao.deleteKindExcept("owner-name", "flora-owner-name")
        return LocalMemoryStore.IdentityRestore.KNOWN
    }
    // Zonder geldig exporttijdstip geldt het huidige tijdstip.
    writeOwnerName(name, exportedUpdatedAt.takeIf { it > 0L } ?: now())
    // current was read before the write, so NEW means no name existed before.
    return if (current == null) LocalMemoryStore.IdentityRestore.NEW else LocalMemoryStore.IdentityRestore.KNOWN
}
