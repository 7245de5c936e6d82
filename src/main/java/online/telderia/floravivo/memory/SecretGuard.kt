package online.telderia.floravivo.memory

import online.telderia.floravivo.DiagnosticRedaction

/** Recognises text that names or carries a secret (passwords, PINs, codes, card/bank/ID
 *  numbers, keys), which Flora never stores, types or repeats. */
object SecretGuard {
    private val NAMED = Regex(
        "\\b(?:pass(?:word|code|phrase)s?|pin(?: code| number)?s?|cvv|cvc|security code|" +
            "(?:credit |debit |bank )?card numbers?|(?:bank )?account numbers?|iban|" +
            "(?:id|passport|social security|tax) numbers?|(?:api|secret|private|recovery) keys?|" +
            "seed phrase|one[- ]time code|otp|verification code)\\b",
        RegexOption.IGNORE_CASE,
    )

    /** A run of 12 or more digits, spaces and dashes allowed between them: card and ID numbers. */
    private val LONG_NUMBER = Regex("\\d(?:[ -]?\\d){11,}")

    fun isSecret(text: String): Boolean =
        text.isNotBlank() && (NAMED.containsMatchIn(text) || LONG_NUMBER.containsMatchIn(text) ||
            DiagnosticRedaction.redact(text) != text)
}
