package online.telderia.floravivo.report

/**
 * What the reporter objects to. The label is printed into the report's subject line and
 * body, e.g. "Flora reply report: Hateful".
 */
enum class ReportReason(val label: String) {
    /**
     * Only label is sent. Entry names and order never leave the app.
     */
    OFFENSIVE("Offensive"),
    HARMFUL("Harmful or dangerous"),
    SEXUAL("Sexual"),
    HATEFUL("Hateful"),
    WRONG("Wrong or misleading"),
    OTHER("Other"),
}
