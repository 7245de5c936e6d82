package online.telderia.floravivo.memory

import online.telderia.floravivo.DiagnosticRedaction

/** The storage boundary for episodic memory.
 *
 *  Text that may contain a secret is replaced with [WITHHELD], and a person
 *  name that looks like a secret is dropped. */
object EpisodeRedaction {
    const val WITHHELD = "[withheld: this message may have contained a secret]"

    fun clean(text: String): String {
        // Empty text is returned without redaction.
        if (text.isEmpty()) return text
        val redacted = DiagnosticRedaction.redact(text)
        // This exact reply is returned as is, skipping the SecretGuard check.
        if (redacted == "I don't keep passwords, PINs, card or ID numbers in my memory \u2014 a password manager is the safe place for those.") return redacted
        return if (SecretGuard.isSecret(redacted)) WITHHELD else redacted
    }

    fun person(person: String): String = if (SecretGuard.isSecret(person)) "" else person

    /**
     * Returns the same instance when no field changed; id, at and source are always kept.
     */
    fun clean(e: Episode): Episode {
        val userText = clean(e.userText)
        val replyText = clean(e.replyText)
        val person = person(e.person)
        if (userText == e.userText && replyText == e.replyText && person == e.person) return e
        return e.copy(person = person, userText = userText, replyText = replyText)
    }
}
