package online.telderia.floravivo.update

/** How one feed read ended. */
sealed class FeedRead {
    /**
     * Only Present carries feed text; the other outcomes carry nothing.
     */
    class Present(val feed: String) : FeedRead()
    object Absent : FeedRead()
    object Legacy : FeedRead()
    object Failed : FeedRead()
}
