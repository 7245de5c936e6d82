package online.telderia.floravivo

/** The settings menu. Each page shows ONLY its own category; a page with a parent
 *  is a sub-page that opens from that parent. */
enum class SetupPage(val title: String, val parent: SetupPage? = null) {
    LOOK("Personality & look"),
    TALK("Talking & listening"),
    BRAIN("Brain"),
    /**
     * A parent must be declared above its sub-pages, because entries are built in order and the
     * parent reference must already exist.
     */
    PROVIDER("Key", parent = BRAIN),
    MEMORY("Memory"),
    FACE("Your face"),
    HANDS("Phone control"),
    GUARD("Lost phone"),
    RUNNING("Keep Flora running"),
    SHUTDOWN("Shut down Flora"),
    CAMERAS("Cameras"),
    PANTRY("Pantry"),
    TOOLS("Phone & network"),
    NETWORK("Home network", parent = TOOLS),
    SENSORS("Phone sensors", parent = TOOLS),
    ACCESS("Access & hardware", parent = TOOLS),
    APPLIANCES("Routers & NAS", parent = TOOLS),
    HELP("Help & diagnostics");
}
