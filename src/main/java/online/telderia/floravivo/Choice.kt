package online.telderia.floravivo

// A choice pairs a stable key (what the setting stores) with the display label
// and an optional one-line description.
data class Choice<T>(val key: T, val label: String, val detail: String? = null)
