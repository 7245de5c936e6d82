/*
 * Holds the fixed wording shown before a phone-service permission or an OS permission request, as
 * immutable data built once when the object is first used. Each disclosure is a Text made of a
 * title, an intro, an ordered list of Sections and a closing note about what Allow does. The of
 * function maps a ServiceKind to the HANDS or INBOX text, forAccess maps an AccessKind to the
 * CALENDAR text or to null, and plain flattens a service text into one string. Nothing here
 * changes state or records a choice; the two button labels are constants that the caller puts on
 * the two choices.
 */
package online.telderia.floravivo.hands

import online.telderia.floravivo.phonedata.AccessKind

/**
 * Plain-language disclosure copy, shown in-app before a phone-service
 * permission reaches Android's own settings or permission screen.
 */
object ServiceDisclosure {

    /**
     * As const vals these labels are inlined wherever they are used. Neither label is part of any
     * Text, so plain never outputs them.
     */
    const val ALLOW = "Allow"
    const val NOT_NOW = "Not now"

    /**
     * plain writes the heading and the body as two separate paragraphs, so a body should read on
     * its own without restating its heading.
     */
    data class Section(val heading: String, val body: String)

    /**
     * The list order of sections is the order in which they are read; allowNote always comes after
     * the last section in plain.
     */
    data class Text(
        val title: String,
        val intro: String,
        val sections: List<Section>,
        val allowNote: String,
    )

    /**
     * The figures in this copy, such as 1,500 and 300 characters, about 2 seconds, one minute and
     * twelve hours, are only text. Nothing in this object checks them against what the app does,
     * so a change in behaviour elsewhere needs a matching edit here. The quoted name the user is
     * told to look for in Android's list is also only text, and nothing here ties it to the label
     * Android shows. Each escaped quote prints as a plain quote mark.
     */
    val HANDS = Text(
        title = "Phone control",
        intro = "To work your phone for you, Flora uses Android's accessibility " +
            "service. In Android's list it is called \"Flora hands\". Please read " +
            "what that means before you allow it.",
        sections = listOf(
            Section(
                "What Flora can do with it, when you ask",
                "Open and leave apps, go back or home, scroll, tap a button you " +
                    "name, type text you dictate into a text box, read the screen " +
                    "aloud, search your WhatsApp chats (she opens WhatsApp, runs the " +
                    "search, reads the results and comes back), show recent apps, " +
                    "notifications or quick settings, take a screenshot, lock the " +
                    "screen, show Google Maps directions on a card during a trip you " +
                    "ask her to follow, and keep a small Flora face over other apps " +
                    "if you switch that on in Setup (it is off until you do).",
            ),
            Section(
                "What Flora reads",
                "Only while carrying out a command you give, she reads the text " +
                    "and buttons on the screen of the app in front of you. She " +
                    "skips password boxes. While phone control is on, Android also " +
                    "tells her which app is in front; she uses that only to place or " +
                    "hide her small floating face, and to cancel a tap that is " +
                    "waiting for your yes when the screen changes. When you ask her " +
                    "to look at Google Maps or to track your trip, she checks Maps " +
                    "about every 2 seconds and reads only Maps' own directions panel, " +
                    "for one minute (look) or up to twelve hours (track), unless you " +
                    "stop it sooner.",
            ),
            Section(
                "What Flora does with it",
                "She carries out the one action you asked for and tells you the " +
                    "result. When you say \"read my screen\" and you use an AI " +
                    "service with your own key (Setup, \"Use my own keys\" switched " +
                    "on), up to 1,500 characters of the visible screen text are sent " +
                    "to that service to make a short summary (if you saved keys for " +
                    "more than one service, the next one is tried when the first " +
                    "fails); otherwise she reads up to the first 300 characters " +
                    "herself, with long numbers hidden. What she reads from the " +
                    "screen or WhatsApp is spoken with the phone's offline voice; " +
                    "Maps directions are only shown on the card. None of it is " +
                    "added to her memory. Nothing read from the screen is sent to " +
                    "Larkspur Studio.",
            ),
            Section(
                "What Flora never does",
                "She never acts on her own: every action starts from something " +
                    "you say or type, one command at a time, and replies from an AI " +
                    "service cannot start any phone-control action. Before pressing " +
                    "a button whose name includes words like Send, Pay, Buy, Order, " +
                    "Delete, Call, Share, Install, Allow or Confirm, she asks and " +
                    "waits for you to say yes. Buttons with other names, such as OK " +
                    "or Continue, are pressed as soon as you name them. She never " +
                    "types into password boxes and refuses to type text that looks " +
                    "like a password, a key or a long number such as a card number. " +
                    "Typing, scrolling and searching never send a message by themselves.",
            ),
            Section(
                "Your choice",
                "Not now keeps phone control off, and the rest of Flora keeps " +
                    "working. You can come back to this from Setup, Phone control, " +
                    "or by saying \"set up phone control\". To turn it off later, " +
                    "open Android Settings, Accessibility (on some phones under " +
                    "Installed or Downloaded apps), Flora hands, and switch it off.",
            ),
        ),
        allowNote = "Allow opens Android's accessibility settings, where you " +
            "switch on Flora hands yourself.",
    )

    /**
     * Has four sections, against five for HANDS, and no section on what Flora can do, so its plain
     * form has two fewer paragraphs.
     */
    val INBOX = Text(
        title = "Reading your message notifications",
        intro = "To read your new messages aloud without leaving Flora, she " +
            "needs Android's notification access. In Android's list it is called " +
            "\"Flora message previews\". Please read what that means before you " +
            "allow it.",
        sections = listOf(
            Section(
                "What Flora reads",
                "Android lets an app with this access see every notification on " +
                    "your phone. Flora reads them only when you ask about messages, " +
                    "for example \"what's on Telegram?\" or \"read my WhatsApp " +
                    "messages\", and then only the notifications showing at that " +
                    "moment from Telegram, WhatsApp, Signal, Gmail, Outlook and " +
                    "Messages: the title, sender names, message text and times. " +
                    "She reads nothing while the phone is locked and keeps no copy " +
                    "of your notifications in the background.",
            ),
            Section(
                "What Flora does with it",
                "She reads a short summary aloud with the phone's offline voice " +
                    "and shows it in the chat. The summary stays on this phone: it " +
                    "is not sent to your AI service, to the online voice or to " +
                    "Larkspur Studio, and it is not added to her memory. Your own words " +
                    "asking for it are part of your conversation like anything else " +
                    "you say.",
            ),
            Section(
                "What Flora never does",
                "She does not open chats, mark messages as read, reply, or " +
                    "dismiss notifications.",
            ),
            Section(
                "Your choice",
                "Not now keeps message reading off, and the rest of Flora keeps " +
                    "working. You can come back to this from Setup, Phone control, " +
                    "Message access, or by saying \"set up message access\". To " +
                    "turn it off later, open Android's notification access " +
                    "settings (often under Notifications, or Apps, Special app " +
                    "access) and switch off Flora message previews. Shutting Flora " +
                    "down from Setup also disconnects it until you next open Flora.",
            ),
        ),
        allowNote = "Allow opens Android's notification access settings, where " +
            "you switch on Flora message previews yourself.",
    )

    /**
     * ServiceKind has no calendar entry, so this text is reached only through forAccess and never
     * through of or plain. Unlike the other two, its allowNote describes a permission dialog where
     * the user picks Allow or Don't allow, not a settings screen where they switch something on.
     */
    val CALENDAR = Text(
        title = "Your calendar",
        intro = "To tell you what is coming up and to add an event when you ask, " +
            "Flora needs Android's Calendar permission. Please read what that " +
            "means before you allow it.",
        sections = listOf(
            Section(
                "What Flora can do with it, when you ask",
                "Read your upcoming events when you ask about your calendar, " +
                    "for example \"what's on my calendar tomorrow?\": the next 14 " +
                    "days at most and up to 10 events, with only the title, the " +
                    "time and the place, never who is invited. Add one event when " +
                    "you ask, for example \"add dentist to my calendar tomorrow " +
                    "at 3pm\", but only after she has read the title and time " +
                    "back to you and you say yes. She answers when you speak or " +
                    "type to her, including when you say \"Hey Flora\" while " +
                    "another app is in front, but only while your phone is " +
                    "unlocked.",
            ),
            Section(
                "What Flora does with it",
                "What she reads is spoken with the phone's offline voice and " +
                    "shown in the chat. It stays on this phone: it is not sent to " +
                    "your AI service, to the online voice or to Larkspur Studio, it is " +
                    "not added to her memory and it is not written to her logs. " +
                    "When your phone locks she hides it from the chat, and she " +
                    "does not repeat it to a locked phone. Your own words asking " +
                    "for it, such as an event name you say, are part of your " +
                    "conversation like anything else you say.",
            ),
            Section(
                "What Flora never does",
                "She does not change or delete events you already have, invite " +
                    "anyone, or look at your calendar on her own: she looks only " +
                    "when you ask her, and never while your phone is locked. She " +
                    "never adds an event without your yes, and a reply from an AI " +
                    "service cannot read or change your calendar.",
            ),
            Section(
                "Your choice",
                "Not now keeps calendar access off, and the rest of Flora keeps " +
                    "working. If you allow it and change your mind, open Android " +
                    "Settings, Apps, Flora, Permissions, Calendar, and switch it off.",
            ),
        ),
        allowNote = "Allow opens Android's Calendar permission box, where you " +
            "choose Allow or Don't allow yourself.",
    )

    /**
     * The when has no else branch, so adding a constant to ServiceKind stops this from compiling
     * until that constant is given a Text here.
     */
    fun of(kind: ServiceKind): Text = when (kind) {
        ServiceKind.HANDS -> HANDS
        ServiceKind.INBOX -> INBOX
    }

    /** Disclosures that answer to one OS permission rather than to a service. */
    fun forAccess(kind: AccessKind): Text? = when (kind) {
        // Every AccessKind other than CALENDAR gives null, and a null means there is no disclosure
        // to show for that permission.
        AccessKind.CALENDAR -> CALENDAR
        else -> null
    }

    /** The whole disclosure as plain lines, for readable-text surfaces. */
    fun plain(kind: ServiceKind): String {
        // Accepts only a ServiceKind, so the calendar text can never be flattened here.
        val t = of(kind)
        // Builds one paragraph per string and joins them with a blank line. For HANDS that is 1
        // title + 1 intro + 5 × 2 section lines + 1 note = 13 paragraphs with 12 separators. For
        // INBOX it is 1 + 1 + 4 × 2 + 1 = 11 paragraphs.
        return buildList {
            add(t.title)
            add(t.intro)
            // Each heading goes in just before its body, which keeps every heading next to the
            // paragraph it introduces.
            t.sections.forEach { add(it.heading); add(it.body) }
            // Adding the note last makes the plain text end with what Allow will open.
            add(t.allowNote)
        }.joinToString("\n\n")
    }
}
