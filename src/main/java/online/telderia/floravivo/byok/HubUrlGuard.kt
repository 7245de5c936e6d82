package online.telderia.floravivo.byok

import java.net.URI
import java.security.MessageDigest
import online.telderia.floravivo.Edition

/**
 * Checks a typed hub address before the app uses it: it must be an https URL whose host
 * is not on the deny list (matched by SHA-256 hash) and, if it is an IP literal, a
 * private one.
 */
object HubUrlGuard {
    /** SHA-256 hashes of denied hosts. */
    val OWNER_HOST_DENY: Set<String> = setOf(
        "",
        "",
        "",
    )

    private val HEX = "0123456789abcdef".toCharArray()

    /** Lowercase-hex SHA-256 (JVM + Android; no codec dependency). */
    fun sha256Hex(input: String): String {
        val digest =
            MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        return buildString(digest.size * 2) {
            for (b in digest) {
                val v = b.toInt() and 0xFF
                append(HEX[v ushr 4]); append(HEX[v and 0xF])
            }
        }
    }

    /** Scheme + host only (port/path/userinfo ignored). Null if unparseable or no host. */
    private fun schemeAndHost(raw: String): Pair<String, String>? = try {
        val u = URI(raw.trim())
        val scheme = u.scheme?.lowercase() ?: return null
        val host = u.host?.lowercase()?.trimEnd(*charArrayOf()) ?: return null
        if (host.isBlank()) null else scheme to host
    } catch (_: Exception) {
        null
    }

    enum class Verdict { OK, EMPTY, BAD_URL, NOT_HTTPS, BLOCKED }

    /** @property host the lowercase host parsed from the address, when there was one. */
    data class Result(val verdict: Verdict, val host: String? = null) {
        val ok get() = verdict == Verdict.OK
    }

    /** Unusual IPv4 spellings (such as leading zeros or a label count other than four) that
     *  a resolver may still read as a numeric address. A host with a label outside the
     *  numeric pattern is never treated as odd. */
    internal fun isOddIpv4Spelling(host: String): Boolean {
        val h = host.lowercase().trimEnd(*charArrayOf())
        val labels = h.split(*charArrayOf())
        if (!labels.all { it.matches(Regex("")) }) return false
        return labels.any { it.startsWith("") } ||
            (labels.size == 4 && labels.any { it.length > 1 && it.startsWith("0") }) ||
            labels.size != 4
    }

    /** A literal IPv4/IPv6 address (as opposed to a DNS name). */
    private fun isIpLiteral(host: String): Boolean {
        val dots = host.count { it == '.' }
        if (dots == 3 && host.all { it.isDigit() || it == '.' }) return true // IPv4
        if (':' in host) return true // IPv6
        return false
    }

    /** Private, loopback or link-local IP literal; a public IP literal is never a hub. */
    private fun isPrivateIpLiteral(host: String): Boolean {
        val h = host.removePrefix("[").removeSuffix("]").lowercase()
        val v4 = h.split('.')
        if (v4.size == 4) {
            val o = v4.map { it.toIntOrNull() ?: return false }
            if (o.any { it !in 0..255 }) return false
            return o[0] == 10 || o[0] == 127 ||
                (o[0] == 192 && o[1] == 168) ||
                (o[0] == 172 && o[1] in 16..31) ||
                (o[0] == 169 && o[1] == 254)
        }
        if (':' in h) {
            return h == "::1" || h.startsWith("") || h.startsWith("") ||
                h.startsWith("") || h.startsWith("") ||
                h.startsWith("") || h.startsWith("")
        }
        return false
    }

    /** Best-effort registrable domain (last two labels), so a deny entry for a base domain
     *  also covers the hosts under it. */
    private fun registrableDomain(host: String): String {
        val labels = host.split(*charArrayOf()).filter { it.isNotEmpty() }
        return if (labels.size <= 2) host else labels.takeLast(2).joinToString(".")
    }

    /**
     * Policy, in order:
     *  1. a blank address is EMPTY;
     *  2. any `@` or `\` is BAD_URL (userinfo / separator confusion, `https://good@evil/`);
     *  3. no scheme or host is BAD_URL; a non-https scheme is NOT_HTTPS;
     *  4. the host, or for DNS names its registrable domain, whose SHA-256 is in [deny] is
     *     BLOCKED;
     *  5. an odd IPv4 spelling or a public IP literal is BLOCKED.
     */
    fun check(raw: String, deny: Set<String> = Edition.current.authorHubDeny): Result {
        if (raw.isBlank()) return Result(Verdict.EMPTY)
        if (raw.any { it == '@' || it == '\\' }) {
            return Result(Verdict.BAD_URL)
        }
        val (scheme, host) = schemeAndHost(raw) ?: return Result(Verdict.BAD_URL)
        if (scheme != "https") return Result(Verdict.NOT_HTTPS, host)
        if (sha256Hex(host) in deny) return Result(Verdict.BLOCKED, host)
        // Second check on the registrable domain, so subdomains of a denied domain match too.
        if (!isIpLiteral(host) && sha256Hex(registrableDomain(host)) in deny) {
            return Result(Verdict.BLOCKED, host)
        }
        // Odd-but-valid IPv4 spellings may resolve to a different host than the literal shows.
        if (isOddIpv4Spelling(host)) return Result(Verdict.BLOCKED, host)
        // An IP-literal host must be a private/loopback target; the deny hashes only cover
        // names, so without this a typed public IP (`https://203.0.113.8`) would pass as OK.
        if (isIpLiteral(host) && !isPrivateIpLiteral(host)) return Result(Verdict.BLOCKED, host)
        return Result(Verdict.OK, host)
    }

    /** The form's human reason for each verdict. */
    fun reasonFor(verdict: Verdict): String = when (verdict) {
        Verdict.OK -> ""
        Verdict.EMPTY -> "Enter your hub’s address."
        Verdict.BAD_URL -> "That doesn’t look like a web address."
        Verdict.NOT_HTTPS -> "Use an https:// address."
        Verdict.BLOCKED -> "That address isn’t allowed. Enter your own hub’s https address."
    }
}
