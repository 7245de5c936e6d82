/*
 * Turns a spoken or typed phrase into an inbox request for one of a fixed set of messaging apps.
 * `parse` normalises the text: case, apostrophes, punctuation, whitespace, a leading wake phrase
 * and a trailing "please". It then tries exact phrases for setup and read-all before per-app regex
 * patterns. The first match wins, and `null` means no request was recognised.
 */
package online.telderia.floravivo.inbox

object InboxQuery {
    data class App(val label: String, val packages: Set<String>)

    sealed class Request {
        object SetUp : Request()
        object ReadAll : Request()
        data class LatestSender(val app: App) : Request()
        data class Read(val app: App) : Request()
    }

    /**
     * `linkedMapOf` keeps insertion order, so `supportedApps` lists apps in this order and `parse`
     * tries them in it. Each key is the word matched in speech, not the label.
     */
    private val apps = linkedMapOf(
        "telegram" to App("Telegram", setOf("org.telegram.messenger", "org.telegram.messenger.web")),
        "whatsapp" to App("WhatsApp", setOf("com.whatsapp", "com.whatsapp.w4b")),
        "signal" to App("Signal", setOf("org.thoughtcrime.securesms")),
        "gmail" to App("Gmail", setOf("com.google.android.gm")),
        "outlook" to App("Outlook", setOf("com.microsoft.office.outlook")),
        "messages" to App("Messages", setOf("com.google.android.apps.messaging", "com.android.mms")),
    )

    fun supportedApps(): List<App> = apps.values.toList()

    /**
     * Example: "Hey Flora, check my WhatsApp messages please?" becomes "check my whatsapp
     * messages", which the Read pattern maps to `Read` with the WhatsApp `App`.
     */
    fun parse(text: String): Request? {
        var normalized = text.lowercase()
            .replace("’", "'")
            .replace("what's", "what is")
            .replace(Regex("[?!.,]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
        // The group repeats, so stacked prefixes such as "hey flora can you " are all removed.
        // Only a whole-word prefix followed by a space is removed.
        normalized = normalized.replace(Regex("^(?:(?:hey flora|flora|please|can you|could you) )+"), "")
        normalized = normalized.removeSuffix(" please")
        normalized = normalized
            .replace("what app", "whatsapp")
            .replace("whats app", "whatsapp")
        if (normalized in setOf(
                "set up message access", "enable message access", "set up background messages",
            )
        ) return Request.SetUp
        // Matching here happens before the app loop, so "check my messages" yields `ReadAll`
        // rather than `Read` for the app keyed "messages".
        if (normalized in setOf(
                "check all messages", "read all messages", "check all my messages",
                "read all my messages", "check my messages", "read my messages",
                "what messages have i received",
            )
        ) return Request.ReadAll
        // For each app, `LatestSender` is tested before `Read`, and the first app that matches
        // ends the search.
        for ((key, app) in apps) {
            val name = Regex.escape(key)
            // `probe` feeds only the `LatestSender` pattern; the `Read` pattern still uses
            // `normalized`.
            val probe = normalized.replace("what is up", "whatsapp")
                .replace("what's up", "whatsapp")
                .replace("what is our", "whatsapp")
                .replace("what's our", "whatsapp")
            if (Regex(
                    "^(?:who (?:sent|said|messaged|texted) me (?:a message )?(?:last|most recently) " +
                        "(?:on|in|using) $name|who (?:last|most recently) " +
                        "(?:sent me (?:a message|something)|messaged me|texted me) (?:on|in) $name" +
                        "|who (?:sent|was) (?:me )?(?:my |the )?(?:last|latest|most recent) " +
                        "(?:$name message|message (?:on|in|from) $name)" +
                        "|who (?:was|is) the last person (?:that|who|to) " +
                        "(?:sent|send|same|say|said|messaged|texted)(?: to)? me " +
                        "(?:a message|something) (?:on|in) $name" +
                        "|(?:who is|who was|tell me) (?:my |the )?(?:last|latest) " +
                        "$name (?:sender|message from))$",
                ).matches(probe)
            ) return Request.LatestSender(app)
            if (Regex(
                    "^(?:what is on $name|what is (?:new|happening) (?:on|in) $name|" +
                        "(?:read|check|summari[sz]e) (?:my )?$name(?: (?:messages|notifications))?|" +
                        "(?:read|check|summari[sz]e) (?:my )?(?:messages|notifications) " +
                        "(?:on|in|from) $name|" +
                        "(?:do i have|are there|any) (?:any )?(?:new )?$name " +
                        "(?:messages|notifications))$",
                ).matches(normalized)
            ) return Request.Read(app)
        }
        // Empty or unrecognised input falls through to `null`.
        return null
    }
}
