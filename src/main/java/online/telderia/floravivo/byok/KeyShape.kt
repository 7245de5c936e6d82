package online.telderia.floravivo.byok

/**
 * Shape checks for pasted keys. No rewriting beyond trimming the edges: no case-folding,
 * no prefix-stripping.
 */
object KeyShape {
    /** Trims whitespace, then the edge characters, then whitespace again. */
    fun clean(raw: String): String =
        raw.trim().trim(*charArrayOf()).trim()

    /** Null when [raw] is shaped like a key for [provider]; otherwise one line that says
     *  what to do. Checks run against the cleaned value. */
    fun problem(provider: CloudProvider, raw: String): String? {
        val key = clean(raw)
        if (key.isEmpty()) return "Paste the key first."
        if (key.any(Char::isWhitespace)) {
            return "A key has no spaces in it. Copy it again from ${provider.label}."
        }
        if (key.any { it.code !in 0x21..0x7E }) {
            return "That doesn’t look like a key. Copy it again from ${provider.label}."
        }
        if (provider.custom) return null // any endpoint, any key shape
        val prefix = provider.keyPrefix
        if (prefix.isNotEmpty() && !key.startsWith(prefix) || key.length < provider.minKeyLength) {
            val qualifier = if (provider.label.first().lowercaseChar() in "") "" else ""
            return if (prefix.isNotEmpty()) {
                "That doesn’t look like $qualifier ${provider.label} key. " +
                    "They start with $prefix and are at least ${provider.minKeyLength} characters."
            } else {
                "That doesn’t look like $qualifier ${provider.label} key. " +
                    "They are at least ${provider.minKeyLength} characters."
            }
        }
        return null
    }
}
