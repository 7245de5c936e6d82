/*
 * Masks secrets in diagnostic text by running a fixed chain of regex replacements in order:
 * private key blocks, URL user info, query parameters, Bearer or Basic credentials, labelled
 * values, known token prefixes, then JWT-shaped strings. Text over MAX_INPUT_CHARS is replaced
 * whole by OVERSIZED.
 */
package online.telderia.floravivo

/** Masks keys, tokens, passwords and URL credentials in diagnostic text. */
object DiagnosticRedaction {
    const val MASK = "[REDACTED]"
    const val OVERSIZED = "[diagnostic text omitted: input too large]"
    const val MAX_INPUT_CHARS = 1_048_576

    /**
     * A block with no END line is masked through to the end of the text.
     */
    private val privateKey = Regex(
        "-----BEGIN [A-Z0-9 ]*PRIVATE KEY-----[\\s\\S]*?(?:-----END [A-Z0-9 ]*PRIVATE KEY-----|\\z)",
    )
    private val userInfo = Regex("(?i)\\b(https?://)[^\\s/?#@]+@")
    private val querySecret = Regex(
        "(?i)([?&#](?:api[_-]?key|key|token|access[_-]?token|refresh[_-]?token|password|secret|signature|sig|code)=)[^&#\\s]+",
    )
    private val authorization = Regex("(?i)\\b((?:bearer|basic)\\s+)[A-Za-z0-9._~+/=-]{4,}")
    /**
     * The lookbehind skips names right after ?, & or #, which querySecret handles; an unquoted
     * value runs to the end of its line.
     */
    private val labelled = Regex(
        "(?i)(?<![?&#])\\b(api[ _-]*key|secret[ _-]*key|access[ _-]*token|refresh[ _-]*token|id[ _-]*token|client[ _-]*secret|password|passwd|passphrase|authorization|device[ _-]*code|token)([\"']?\\s*(?::|=|\\bis\\b|\\bto\\b)\\s*)(?:\"[^\"\\r\\n]*\"|'[^'\\r\\n]*'|[^\\r\\n]+)",
    )
    private val providerToken = Regex(
        "(?<![A-Za-z0-9_])(?:" +
            "sk-[A-Za-z0-9_-]{8,}|" +
            "gsk_[A-Za-z0-9_-]{8,}|" +
            "AIza[A-Za-z0-9_-]{12,}|" +
            "hf_[A-Za-z0-9_-]{12,}|" +
            "gh[pousr]_[A-Za-z0-9_]{12,}|" +
            "github_pat_[A-Za-z0-9_]{12,}|" +
            "xox[baprs]-[A-Za-z0-9-]{12,}" +
            ")(?![A-Za-z0-9_])",
    )
    private val jwt = Regex("\\beyJ[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}\\b")

    fun redact(text: String): String {
        if (text.length > MAX_INPUT_CHARS) return OVERSIZED
        // Whole key blocks become one MASK before any later pattern runs.
        var redacted = privateKey.replace(text, MASK)
        redacted = userInfo.replace(redacted) { "${it.groupValues[1]}$MASK@" }
        redacted = querySecret.replace(redacted) { "${it.groupValues[1]}$MASK" }
        redacted = authorization.replace(redacted) { "${it.groupValues[1]}$MASK" }
        // For example "password = abc" becomes "password = [REDACTED]", keeping the name and
        // separator.
        redacted = labelled.replace(redacted) { "${it.groupValues[1]}${it.groupValues[2]}$MASK" }
        redacted = providerToken.replace(redacted, MASK)
        return jwt.replace(redacted, MASK)
    }
}
