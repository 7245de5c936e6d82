package online.telderia.floravivo.phonedata

/** Calendar provider access: reading upcoming events and adding one. */
interface CalendarSource {
    /**
     * Returns calendar events for window [w], wrapped in a CalendarRules.Fetch.
     */
    fun upcoming(w: CalendarRules.Window): CalendarRules.Fetch

    /** Adds one event, guarded by [fence]. */
    fun insert(
        title: String,
        startMs: Long,
        endMs: Long,
        timeZoneId: String,
        fence: CommitFence,
    ): InsertResult
}
