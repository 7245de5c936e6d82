package online.telderia.floravivo.phonedata

/**
 * Lists the five outcomes a calendar insert can report back.
 */
enum class InsertResult { ADDED, NO_CALENDAR, FAILED, UNCERTAIN, CANCELLED }
