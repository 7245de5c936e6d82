package online.telderia.floravivo

/**
 * Pure formatter for the share-safe diagnostics export. Two deliberately
 * different exports:
 *
 *  - LOG export — the conversation transcript plus safe labels (app
 *    version, brain mode, model names, device). Common credential
 *    patterns are masked, but redaction is incomplete and private
 *    conversation content may remain.
 *  - MEMORY export — the human-readable fact list (what Flora remembers
 *    about the user), each fact passed through the same redaction.
 *
 * Credential stores and face templates are never part of any export.
 */
object DiagnosticsExport {

    /** SAFE build/config labels — nothing that identifies the owner. */
    data class SafeInfo(
        val appVersion: String,
        val brainMode: String,
        val chatModel: String,
        val visionModel: String,
        val deviceModel: String,
        val androidVersion: String,
    )

    /**
     * Export file names are fixed, so each export of a kind replaces the last one.
     */
    const val EXPORT_DIR = "diag_export"
    /** Distinct filenames for each export artifact. */
    const val FILE_CONV = "flora-conversation-log.txt"
    const val FILE_MEMORY = "flora-memory-dump.txt"
    /** Export kind selectors. */
    const val KIND_LOG = "log"
    const val KIND_MEMORY = "memory"

    /**
     * The finished header, labels included, goes through the same redaction as the bodies, so a
     * label that matches a credential pattern is masked too.
     */
    fun header(info: SafeInfo, generatedAt: String): String = buildString {
        appendLine("=== Flora diagnostics export ===")
        appendLine("generated:  $generatedAt")
        appendLine("app:        ${info.appVersion}")
        appendLine("brain mode: ${info.brainMode}")
        appendLine("chat model: ${info.chatModel}")
        appendLine("vision model: ${info.visionModel}")
        appendLine("device:     ${info.deviceModel}")
        appendLine("android:    ${info.androidVersion}")
        appendLine("(Credential stores and face templates are not included deliberately.)")
        appendLine("(Common credential patterns are masked, but redaction is incomplete.)")
        appendLine("(Text may still contain sensitive personal information. Review before sharing.)")
        appendLine("================================")
    }.let { DiagnosticRedaction.redact(it) }

    /** Full export for the CONVERSATION LOG (audit trail of the chat). */
    fun conversationExport(
        info: SafeInfo,
        generatedAt: String,
        logText: String,
    ): String = buildString {
        // Already redacted inside header(), so only the log body needs redaction here.
        append(header(info, generatedAt))
        appendLine()
        // Redaction runs before trimming. A log that is empty or only whitespace gets the
        // placeholder instead of an empty body.
        val redacted = DiagnosticRedaction.redact(logText).trim()
        appendLine(redacted.ifBlank { "(no conversation recorded yet)" })
    }

    /**
     * Human-readable MEMORY DUMP — what Flora remembers about the user,
     * as a plain numbered list.
     */
    fun memoryDumpExport(
        info: SafeInfo,
        generatedAt: String,
        factTexts: List<String>,
    ): String = buildString {
        append(header(info, generatedAt))
        appendLine()
        // The count is the raw list size, so blank or duplicate facts are still counted and
        // numbered.
        appendLine("Facts Flora currently remembers on this phone: ${factTexts.size}")
        if (factTexts.isEmpty()) {
            appendLine("(nothing taught yet)")
        } else {
            // Numbering is one-based: index 0 prints as "1. ".
            factTexts.forEachIndexed { index, fact ->
                appendLine("${index + 1}. ${DiagnosticRedaction.redact(fact)}")
            }
        }
    }
}
