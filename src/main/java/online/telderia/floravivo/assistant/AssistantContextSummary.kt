/*
 * Builds a context summary from untrusted input. It keeps a package name only if it looks like a
 * dotted identifier, and a host only if it comes from an https URI.
 */
package online.telderia.floravivo.assistant

import java.net.URI

data class AssistantContextSummary(
    val packageName: String?,
    val httpsHost: String?,
) {
    companion object {
        fun fromUntrusted(packageName: String?, webUri: String?): AssistantContextSummary =
            AssistantContextSummary(
                packageName = packageName?.takeIf {
                    it.length <= 255 &&
                        it.matches(Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+"))
                },
                httpsHost = runCatching {
                    val uri = webUri?.let(::URI) ?: return@runCatching null
                    // Non-https schemes and URIs carrying user info yield no host. A malformed URI
                    // throws inside runCatching and also yields null.
                    if (!uri.scheme.equals("https", ignoreCase = true) || uri.rawUserInfo != null) {
                        return@runCatching null
                    }
                    uri.host?.lowercase()
                        ?.takeIf { it.length in 1..253 && it.matches(Regex("[a-z0-9.-]+")) }
                }.getOrNull(),
            )
    }
}
