package online.telderia.floravivo.byok

/** The credential contract shared by every key editor and the resolved client:
 *  a non-empty printable-ASCII value. Controls can split an HTTP header and
 *  non-ASCII cannot be represented in the ISO-8859-1 header field; both are
 *  rejected rather than sanitized into a plausible-but-different secret.
 */
object CredentialHeader {
    const val BAD_KEY = "bad key"

    fun valid(value: String): Boolean =
        value.isNotEmpty() && printable(value)

    /**
     * '!'..'~' is 0x21 through 0x7E, so spaces are rejected too. An empty string passes this check
     * but fails valid.
     */
    fun printable(value: String): Boolean =
        value.all { it in '!'..'~' }
}
