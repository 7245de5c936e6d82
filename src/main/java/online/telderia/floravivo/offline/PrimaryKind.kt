package online.telderia.floravivo.offline

/** What kind of primary brain answers a turn. */
enum class PrimaryKind {
    DIRECT,

    HUB,

    /**
     * A primary reply from an UNKNOWN primary is attributed as unknown.
     */
    UNKNOWN,
}
