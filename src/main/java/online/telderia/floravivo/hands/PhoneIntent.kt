package online.telderia.floravivo.hands

/**
 * Turns a heard sentence into something the phone can do: open or close
 * an app, tap or type, press a key, or come back to FLORA.
 *
 * Deliberately small and conservative: only short, plainly worded
 * instructions become commands.
 */
object PhoneIntent {

    sealed class Command {
        data class OpenApp(val name: String) : Command()
        data class Tap(val target: String) : Command()
        data class Type(val text: String) : Command()
        data object Back : Command()
        data object Home : Command()
        data object Recents : Command()
        data object Notifications : Command()
        data object QuickSettings : Command()
        data object ReadScreen : Command()
        data object Screenshot : Command()
        data class Scroll(val down: Boolean) : Command()
        data class Torch(val on: Boolean) : Command()
        data object ReadWhatsAppChats : Command()
        data class SearchWhatsApp(val query: String) : Command()
        /** Come back to FLORA, full screen. */
        data object ReturnToFlora : Command()
        /** Leave the named app. */
        data class CloseApp(val name: String) : Command()
        /** Lock the device. */
        data object LockScreen : Command()
        /** Switch on phone control. */
        data object SetUp : Command()
    }

    /** Whether carrying out [c] needs FLORA's hands on the screen. */
    fun needsHands(c: Command): Boolean =
        c !is Command.OpenApp && c !is Command.CloseApp &&
            c != Command.ReturnToFlora && c !is Command.Torch &&
            c != Command.SetUp

    /** Whether FLORA keeps listening for the next instruction after [c]. */
    fun keepsListening(c: Command, handsEnabled: Boolean = true): Boolean {
        // With hands off, FLORA never keeps listening, whatever the command.
        if (!handsEnabled) return false
        return c !is Command.CloseApp && c != Command.ReturnToFlora &&
            c !is Command.SearchWhatsApp && c != Command.ReadWhatsAppChats &&
            c !is Command.Torch && c != Command.Screenshot &&
            c != Command.LockScreen && c != Command.SetUp
    }

    // Everything leading up to the command: greetings, her name, politeness.
    private val LEAD =
        Regex("^(?:(?:hey|hi|okay|ok)\\s+)?(?:flora[,\\s]+)?(?:" +
                "(?:can|could|would|will)\\s+you\\s+)?(?:please\\s+)?")

    // Soft endings people add ("please", "for me", "thanks"), stripped
    // together from the end of a command.
    private val TAIL =
        Regex("(?:\\s+(?:please|for me|now|thanks|thank you))+\$")

    /**
     * The space is included so that spaces next to edge punctuation go too.
     */
    private val END_PUNCT = charArrayOf('.', '!', '?', ',', ' ')

    /**
     * Longer app names or tap targets are not taken as commands.
     */
    private const val MAX_TARGET = 40
    private const val MAX_TYPE = 200

    // Things that are not apps and not screen text.
    private val NOT_APPS = setOf(
        "it", "that", "this", "them", "up", "the door", "door",
        "the window", "window", "your eyes", "eyes", "a keyboard",
        "keyboard", "the keyboard", "my mind", "your mind"
    )

    /**
     * Later patterns rely on lower case and single spaces between words.
     */
    private fun collapsed(said: String): String =
        said.trim().lowercase().replace(Regex("\\s+"), " ")

    /** Collapsed sentence with its edge punctuation and LEAD removed. */
    private fun withoutLead(said: String): String {
        val cleaned = collapsed(said)
        // Drop only leading and trailing punctuation, not the dots inside
        // a name ("www.example.com").
        var trimmed = cleaned
        var start = 0
        var end = trimmed.length - 1
        // On an empty or all-punctuation sentence, start passes end and the result is "".
        while (start <= end && trimmed[start] in END_PUNCT) start++
        while (end >= start && trimmed[end] in END_PUNCT) end--
        trimmed = trimmed.subSequence(start, end + 1).toString()
        // LEAD runs after the edge punctuation goes, so "Hey Flora, open maps." becomes "open
        // maps".
        return trimmed.replace(LEAD, "").trim()
    }

    /** Collapsed, tail-trimmed, lead-stripped: what COMMANDS match. */
    internal fun normalise(said: String): String = withoutLead(said).replace(TAIL, "").trim()

    /**
     * Payload-preserving form: only the leading punctuation and the
     * LEAD go, so the text of a typed sentence keeps its own ending.
     */
    internal fun payloadForm(said: String): String {
        val cleaned = collapsed(said)
        var start = 0
        // Only the start is trimmed of END_PUNCT here. The ending is kept for TYPE and search
        // payloads.
        while (start < cleaned.length && cleaned[start] in END_PUNCT) start++
        return cleaned.substring(start).trimEnd().replace(LEAD, "")
            .trim()
    }

    private val TORCH =
        "(?:the |my )?(?:torch|flashlight|flash light|flash)"
    private val TORCH_A =
        Regex("^(?:turn|switch|put) (on|off) $TORCH\$")
    private val TORCH_B =
        Regex("^(?:turn|switch|put) $TORCH (on|off)\$")
    private val TORCH_C =
        Regex("^$TORCH (on|off)\$")

    private val SCROLL =
        Regex("^scroll (up|down)(?: a bit| a little| more| some more)?\$")
    private val BACK =
        Regex("^(?:go back|back|press back|press the back button|go back a page)\$")
    private val HOME =
        Regex("^(?:go home|go to (?:the )?home ?screen|home ?screen|press home|show (?:me )?(?:the )?home ?screen)\$")
    private val RECENTS =
        Regex("^(?:(?:show|open) (?:me )?(?:my |the )?recent apps|recent apps|(?:show|open) (?:my |the )?recents)\$")
    private val NOTIFS =
        Regex("^(?:(?:open|show|pull down|check)(?: me)? (?:my |the )?notifications|notifications)\$")
    private val QUICK =
        Regex("^(?:open|show|pull down)(?: me)? (?:the )?quick settings\$")
    private val READ =
        Regex("^(?:read (?:my |the |this )?screen(?: to me)?|read this(?: to me)?|what(?:'s| is) on (?:my |the )?screen|what does (?:my |the |this )?screen say|what does this say)\$")
    private val SHOT =
        Regex("^(?:take a )?screen ?shot\$|^take a screen ?shot\$")
    private val LOCK =
        Regex("^lock (?:my |the )?(?:phone|screen)\$")
    private val SETUP =
        Regex("^(?:set up|setup|turn on|enable) (?:phone control|control of (?:my|the) phone|hands)\$|^let you control (?:my|the) phone\$")

    /**
     * The lazy group lets the optional " app" fall outside it, so "open the maps app" gives
     * "maps".
     */
    private val OPEN =
        Regex("^(?:open|launch|start|run|open up)(?: up)? (?:the )?(?:app )?(.+?)(?: app)?\$")
    private val TAP =
        Regex("^(?:tap|click|press)(?: on)? (?:the )?(.+?)(?: button| icon| link| tab)?\$")
    /**
     * Matched against the payload form, so "type hello please!" keeps "hello please!" as the text.
     */
    private val TYPE =
        Regex("^type(?: in| out)? (.+)\$")

    // ---- Reading-mode safety ----

    // An unread label gets its own confirmation wording.
    fun confirmLine(label: String, unread: Boolean = false): String =
        if (unread)
            "I can't read all of that one. It says \"${label.take(40)}\". Should I press it?"
        else "That one says \"${label.take(40)}\". Should I press it?"

    /**
     * Labels whose press can cost the owner something: sending, paying,
     * deleting and the like. These are confirmed before pressing.
     */
    private val RISKY = Regex(
        "\\b(send|pay|payment|buy|purchase|order|checkout|check out|" +
            "delete|remove|uninstall|erase|wipe|reset|format|call|" +
            "dial|transfer|confirm|submit|post|publish|share|accept|" +
            "allow|grant|install|subscribe|sign out|log out|logout|" +
            "block|report|forward|reply|approve|withdraw|donate|book)\\b",
        RegexOption.IGNORE_CASE)

    /**
     * Whole words only, ignoring case: "Send now" is risky, but "Sender" and "Booking" are not.
     */
    fun isRiskyLabel(label: String): Boolean = RISKY.containsMatchIn(label)

    enum class TapVerdict { SAFE, RISKY, UNCLASSIFIED }

    /**
     * THE TAP GATE, as a pure rule.
     *
     * The candidate that would be clicked ([matched]) is judged; any
     * risky text among [targetTexts] escalates to RISKY. A label is
     * only SAFE when it could be read.
     *
     *   matched risky            -> RISKY
     *   target text risky        -> RISKY          (escalate)
     *   matched unreadable/blank -> UNCLASSIFIED   (never SAFE)
     *   matched read, no risk    -> SAFE
     */
    fun classifyTarget(
        matched: String,
        targetTexts: List<String>,
        readable: Boolean
    ): TapVerdict {
        // A risky matched label or any risky target text wins before readability is checked, so
        // matched "" with targetTexts ["Send"] is RISKY, not UNCLASSIFIED.
        if (isRiskyLabel(matched)) return TapVerdict.RISKY
        if (targetTexts.any { isRiskyLabel(it) }) return TapVerdict.RISKY
        // on UNREADABLE: silence carries no positive safety inference
        return if (readable && matched.isNotBlank()) TapVerdict.SAFE
        else TapVerdict.UNCLASSIFIED
    }

    /** What to SPEAK when confirming a risky press: the risky
        candidate that drove the gate, not the merely-labelled name. */
    fun controlName(matched: String, targetTexts: List<String>): String =
        targetTexts.firstOrNull { isRiskyLabel(it) } ?: matched

    /** The phone command in [said], or null when there is none. */
    fun parse(said: String): Command? {
        val c = normalise(said)
        // A sentence of only punctuation, such as "?!", normalises to "" and gives no command.
        if (c.isEmpty()) return null
        // Payload form keeps the owner's punctuation for typing and
        // searching.
        val payload = payloadForm(said)

        // Bare "close", "exit flora", "show me flora" come back to FLORA.
        if (c in setOf("close", "leave", "exit")) return Command.ReturnToFlora
        // Checked before CloseApp and OPEN, so "open flora" returns to FLORA instead of becoming
        // OpenApp("flora").
        if (Regex("^(?:(?:(?:go|come|get|take me) )?back to|return to|show|open) " +
                "(?:me )?flora(?: full ?screen)?$|^(?:close|leave|exit) (?:it|this app|the app|flora)$")
                .matches(c)) return Command.ReturnToFlora

        // Closing a named app; "what's app" is heard as WhatsApp.
        Regex("^(?:close|leave|exit|close down) (?:the )?(.+?)(?: app)?$")
            .matchEntire(c.replace(Regex("\\bwhat(?:'s|s) (?:app|up)\\b"), "whatsapp"))
            ?.let { m ->
                val name = m.groupValues[1]
                    .replace(Regex("\\bwhat(?:'s|s) (?:app|up)\\b"), "whatsapp").trim()
                // Phrases like "close the door" or "close my account" are not app names, so they
                // fall through to the later rules.
                if (name.length in 1..MAX_TARGET && name !in NOT_APPS &&
                        name !in setOf("account", "my account", "all apps"))
                    return Command.CloseApp(name)
            }

        // The physical keys and fixed phrases.
        TORCH_A.find(c)?.let { return Command.Torch(it.groupValues[1] == "on") }
        // The torch may be named before or after on/off, or with no verb at all, as in "flash on".
        TORCH_B.find(c)?.let { return Command.Torch(it.groupValues[1] == "on") }
        TORCH_C.find(c)?.let { return Command.Torch(it.groupValues[1] == "on") }
        // Extra words such as "a bit" are accepted but do not change the scroll.
        SCROLL.find(c)?.let { return Command.Scroll(it.groupValues[1] == "down") }
        if (BACK.matches(c)) return Command.Back
        if (HOME.matches(c)) return Command.Home
        if (RECENTS.matches(c)) return Command.Recents
        if (NOTIFS.matches(c)) return Command.Notifications
        if (QUICK.matches(c)) return Command.QuickSettings
        if (READ.matches(c)) return Command.ReadScreen
        if (SHOT.matches(c)) return Command.Screenshot
        if (LOCK.matches(c)) return Command.LockScreen
        if (SETUP.matches(c)) return Command.SetUp

        // A WhatsApp search needs a query with at least one letter or
        // digit, and the query is not WhatsApp itself.
        for ((pat, src) in listOf(
            Regex("^search (?:in |my )?whatsapp (?:for )?(.+)$") to payload,
            Regex("^(?:search for|find|look for) (?:messages " +
                "(?:about |containing )?)?(.+?) (?:on|in) " +
                "whatsapp$") to c)
        ) {
            // The first pattern reads the payload form and the second the normalised one. Either
            // way rawTail restores casing, so "search WhatsApp for Mum" gives "Mum".
            pat.matchEntire(src)?.let {
                val q = it.groupValues[1].trim()
                // A query over 120 characters, or one with no letter or digit, gives no search and
                // falls through.
                if (q.any { ch -> ch.isLetterOrDigit() } &&
                        q.length <= 120 && q != "whatsapp")
                    return Command.SearchWhatsApp(
                        rawTail(said, q))
            }
        }

        if (Regex("^(?:read|check|show)(?: me)? (?:all )?(?:my )?" +
                "whatsapp (?:chats|messages)$").matches(c))
            return Command.ReadWhatsAppChats

        // Peel spoken wrappers ("i'm trying to", "i want you to", "just")
        // and swear words before looking for an app to open.
        var cc = c.replace(Regex(
            "^(?:i(?:'m| am) (?:trying to (?:ask you to |get " +
                "you to )?|asking you to |wanting you to )|" +
                "i want you to |i need you to |just )"), "")
        // Deleted whole, not asterisked.
        cc = cc.replace(Regex("\\b(?:fucking|fuckin|bloody)\\s+"), "")
        // "what's up" is also read as WhatsApp here, so "open what's up" opens WhatsApp.
        cc = cc.replace(Regex("\\bwhat(?:'s|s) (?:app|up)\\b"),
            "whatsapp")

        // Repeated "open" leads are peeled until the object is clean;
        // with no clean object there is no command.
        OPEN.find(cc)?.let { m ->
            val raw = m.groupValues[1].trim()
                .replace(Regex("^(?:(?:at )?open(?: up)? )+"), "")
                // "what's app" on its own means WhatsApp.
                .replace(Regex("^what(?:'s|s) app$"), "whatsapp")
            // Example: "open up open maps" leaves "open maps" in the group, and peeling the
            // repeated lead gives "maps".
            if (raw.isNotEmpty() && raw.length <= MAX_TARGET &&
                    raw !in NOT_APPS) return Command.OpenApp(raw)
        }

        TAP.find(c)?.let { m ->
            val target = m.groupValues[1].trim()
            // "tap back" and "tap home" give no tap, because the keys have their own commands
            // above.
            if (target.isNotEmpty() && target.length <= MAX_TARGET &&
                    target != "back" && target != "home") return Command.Tap(target)
        }

        // TYPE takes its payload from the payload form, with the
        // owner's casing restored by rawTail.
        TYPE.find(payload)?.let { m ->
            val text = m.groupValues[1].trim()
            // The 200-character limit is measured on the lower-cased payload text, before rawTail.
            if (text.isNotEmpty() && text.length <= MAX_TYPE) {
                return Command.Type(rawTail(said, text))
            }
        }

        return null
    }

    /**
     * The words of [lowerTail] as they appear in the original sentence,
     * keeping the owner's casing; the last occurrence wins. Falls back
     * to [lowerTail] when it cannot be found.
     */
    private fun rawTail(said: String, lowerTail: String): String {
        // An empty tail would build an empty pattern that matches anywhere.
        if (lowerTail.isEmpty()) return lowerTail

        // The tail's words, in order, with any whitespace between them.
        val pattern = lowerTail.split(' ').joinToString("\\s+") { Regex.escape(it) }
        // The last match is taken because the tail ends the sentence: in "Flora, type Flora" the
        // tail "flora" resolves to the second "Flora".
        val match = Regex(pattern, RegexOption.IGNORE_CASE).findAll(said).lastOrNull()
            ?: return lowerTail
        // Whitespace inside the match is folded to single spaces, like the collapsed form the tail
        // came from.
        return match.value.replace(Regex("\\s+"), " ").trim()
    }
}
