package online.telderia.floravivo

/**
 * Parses what was said into a [Request] -- a [Kind] (music vs video) and a
 * cleaned search query -- without touching any Android type, and supplies the
 * spoken lines for such a request.
 *
 * [isMediaRequest] tells whether an utterance is a media command at all.
 */
object MediaIntent {

    enum class Kind { MUSIC, VIDEO }

    data class Request(val kind: Kind, val query: String)

    const val OPENING_STATUS = "Opening media\u2026"

    /**
     * Cap on query characters, applied after whitespace is collapsed and before trailing
     * qualifiers are stripped. A longer query is cut mid-word.
     */
    private const val MAX_QUERY = 200

    // ---- Lead grammars --------------------------------------------------
    //
    // Leads are matched longest first. Video leads route VIDEO; music leads
    // route MUSIC unless the tail names a video or clip; an explicit YouTube
    // lead routes MUSIC when music vocabulary appears, else VIDEO. Trailing
    // surface qualifiers ("on youtube music", "on you tube", "on yt", ...)
    // are stripped from the query.

    /** "show me a video of X" / "play me a video of X" / "find me a video of X". */
    private val VIDEO_LEADS = listOf(
        "show me a video of",
        "show me a video about",
        "show me a video for",
        "show me a video",
        "play me a video of",
        "play me a video about",
        "play me a video",
        "play a video of",
        "play a video about",
        "play a video",
        "play the video of",
        "play the video for",
        "play the video",
        "find me a video of",
        "find me a video about",
        "find me a video",
        "find a video of",
        "find a video",
        "show me how to",
        "show me a clip of",
        "show me a clip",
        "play me a clip of",
        "play me a clip",
        "play a clip of",
        "play a clip",
        "pull up a video of",
        "pull up a video",
        "put on a video of",
        "put on a video",
    )

    /** "play me X" / "play a song by X" / "play some music" -> MUSIC (audio). */
    private val MUSIC_LEADS = listOf(
        "play me the song",
        "play me a song by",
        "play me a song",
        "play me some music",
        "play me some",
        "play me music",
        "play me",
        "play the song by",
        "play the song",
        "play some music by",
        "play some music",
        "play some",
        "play music by",
        "play music",
        "play a song by",
        "play a song",
        "play a track by",
        "play a track",
        "play a bit of",
        "play",
        "put on the song",
        "put on some music by",
        "put on some music",
        "put on some",
        "put on music by",
        "put on music",
        "put on a song by",
        "put on a song",
        "put on",
        "queue up some",
        "queue up",
        "i want to listen to",
        "i wanna listen to",
        "lets listen to",
        "let me listen to",
        "listen to",
    )

    /**
     * Explicit YouTube search: "open youtube and play X" / "open youtube for
     * X" / "search youtube for X". MUSIC when the utterance carries one of
     * [MUSIC_HINTS], otherwise VIDEO.
     */
    private val OPEN_YOUTUBE = listOf(
        "open youtube and play",
        "open youtube and search for",
        "open youtube and search",
        "open youtube for",
        "open youtube to",
        "open youtube",
        "search youtube for",
        "search youtube",
        "on youtube play",
        "youtube search",
    )

    /**
     * Matched as plain substrings of the whole normalized utterance, lead included, and not on
     * word boundaries. So "songs" already matches through "song".
     */
    private val MUSIC_HINTS = listOf("song", "songs", "music", "track", "tune", "album", "playlist", "artist")

    /**
     * Trailing surface qualifiers stripped from a query tail, longest first at
     * match time. Matched only at the END of the query so mid-string mentions
     * survive.
     */
    private val TRAILING_QUALIFIERS = listOf(
        "on youtube music",
        "on you tube music",
        "on yt music",
        "on youtube",
        "on you tube",
        "on yt",
        "on spotify",
        "on the youtube app",
        "for me",
        "please",
        "for me please",
    )

    /**
     * Leading fillers stripped before lead matching, so "ok flora play X"
     * parses like "play X"; stripping repeats, so fillers may come in any order.
     */
    private val FILLERS = listOf(
        "hey flora",
        "ok flora",
        "okay flora",
        "flora",
        "hey",
        "ok",
        "okay",
        "can you",
        "could you",
        "would you",
        "please",
        "i want you to",
        "i need you to",
    )

    // ---- Reply checks ----------------------------------------------------
    //
    // A reply that says it cannot tell who the artist is and promises to look
    // it up, or one that asks the person something back, is recognized below.

    private val UNKNOWN_ARTIST_LEADS = listOf(
        "not sure who",
        "im not sure who",
        "not certain who",
        "dont know who",
        "dont actually know who",
        "not sure of the artist",
        "not sure about the artist",
        "cant tell who",
        "not sure which artist",
        "unsure who",
        "not sure who the artist",
        "not sure who sings",
        "dont know the artist",
    )

    private val LOOK_PROMISE_LEADS = listOf(
        "let me find",
        "let me just find",
        "ill find",
        "ill just find",
        "let me look",
        "ill look",
        "let me search",
        "ill search",
        "let me go find",
        "let me track it down",
        "ill track it down",
        "let me dig it up",
        "so let me find",
        "so ill find",
    )

    /** Leads that mark a reply as asking the person which target they mean. */
    private val CLARIFY_LEADS = listOf(
        "who is it by",
        "whos it by",
        "who sings it",
        "who sings that",
        "who is that by",
        "which one",
        "which song",
        "which version",
        "which artist",
        "which video",
        "did you mean",
        "do you mean",
        "which do you mean",
        "what do you mean",
        "can you tell me who",
        "who is the artist",
        "what artist",
        "which one do you mean",
    )

    // ---- Normalization ---------------------------------------------------

    // Lowercase, drop straight and curly apostrophes (so "can't" becomes
    // "cant"), turn every run of punctuation into a space, collapse whitespace.
    private fun norm(s: String): String =
        s.lowercase()
            .replace("'", "").replace("\u2019", "")
            .replace(Regex("[\\p{Punct}]+"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()

    /**
     * parse passes tails that norm has already handled. This step still turns the control
     * characters norm keeps into spaces, then caps the length at MAX_QUERY.
     */
    private fun cleanQuery(raw: String): String =
        raw.replace(Regex("[\\u0000-\\u001f]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(MAX_QUERY)

    /**
     * Repeatedly removes a trailing surface qualifier or tail filler from [q],
     * longest qualifier first, until none is left at the end.
     */
    private fun stripTrailing(q: String): String {
        var s = q.trim()
        // Each pass removes one qualifier and starts over, so stacked ones all go: "lofi beats on
        // youtube please" -> "lofi beats on youtube" -> "lofi beats". Every removal shortens the
        // text, so the loop ends.
        outer@ while (true) {
            for (suf in TRAILING_QUALIFIERS.sortedByDescending { it.length }) {
                // A tail that is only a qualifier empties the query, as in "play on youtube".
                if (s == suf) { s = ""; continue@outer }
                // The leading space keeps a qualifier from matching inside a word. The space left
                // behind is trimmed.
                if (s.endsWith(" $suf")) { s = s.removeSuffix(suf).trim(); continue@outer }
            }
            break
        }
        return s.trim()
    }

    /** The query after the first matching lead, or null when none match. */
    private fun matchLead(n: String, leads: List<String>): String? {
        // Fillers come off again before each lead list is tried. Leads are tried longest first, so
        // "play a song by x" yields "x" rather than "a song by x".
        val body = stripFiller(n)
        for (lead in leads.sortedByDescending { it.length }) {
            // A bare lead yields an empty query, which needsQuery then reports.
            if (body == lead) return ""
            if (body.startsWith("$lead ")) return body.removePrefix("$lead ").trim()
        }
        return null
    }

    private fun stripFiller(n: String): String {
        var body = n
        // Repeats until no filler is left at the front.
        var changed = true
        while (changed) {
            changed = false
            for (f in FILLERS.sortedByDescending { it.length }) {
                // An utterance made only of fillers becomes empty, and no lead matches empty text.
                // So "hey flora" alone is not a media ask.
                if (body == f) return ""
                if (body.startsWith("$f ")) {
                    body = body.removePrefix("$f ").trim()
                    changed = true
                }
            }
        }
        return body
    }

    /**
     * Parse [said] into a [Request], or null when it is not a media ask.
     */
    fun parse(said: String?): Request? {
        if (said.isNullOrBlank()) return null
        val n = norm(said)
        // Punctuation-only input, such as "?!", normalizes to empty.
        if (n.isEmpty()) return null

        // The kind comes from hints anywhere in the utterance, so "open youtube and play some
        // music" routes MUSIC with the query "some music".
        matchLead(n, OPEN_YOUTUBE)?.let { tail ->
            val query = stripTrailing(cleanQuery(tail))
            // Explicit YouTube: music vocabulary routes to the audio surface,
            // anything else to a video search.
            val kind = if (MUSIC_HINTS.any { n.contains(it) }) Kind.MUSIC else Kind.VIDEO
            return Request(kind, query)
        }
        // Video leads are tried before music leads. Otherwise "play a video of cats" would hit the
        // music lead "play" and keep "a video of cats" as the query.
        matchLead(n, VIDEO_LEADS)?.let { tail ->
            return Request(Kind.VIDEO, stripTrailing(cleanQuery(tail)))
        }
        // Any body that is, or starts with, a music lead such as "play", "put on" or "listen to"
        // parses as a media ask.
        matchLead(n, MUSIC_LEADS)?.let { tail ->
            // A "video" or "clip" word in the tail after a music lead makes it
            // a VIDEO ask.
            val kind = if (Regex("\\b(?:video|clip)\\b").containsMatchIn(tail)) Kind.VIDEO else Kind.MUSIC
            return Request(kind, stripTrailing(cleanQuery(tail)))
        }
        return null
    }

    /** True when the utterance parses as a media request. */
    fun isMediaRequest(said: String?): Boolean = parse(said) != null

    /**
     * The spoken line for [req]: with a blank query Flora asks what to play or
     * show; otherwise the line names the query and the surface it opens on.
     */
    fun confirmLine(req: Request): String =
        if (req.query.isBlank()) {
            when (req.kind) {
                Kind.MUSIC -> "Sure \u2014 what would you like me to play?"
                Kind.VIDEO -> "Of course \u2014 what video would you like to see?"
            }
        } else {
            // The query is spoken as parsed: lowercased and without punctuation.
            when (req.kind) {
                Kind.MUSIC -> "Opening ${req.query} on YouTube Music."
                Kind.VIDEO -> "Finding ${req.query} on YouTube."
            }
        }

    /** True when no usable query came with the verb. */
    fun needsQuery(req: Request): Boolean = req.query.isBlank()

    /**
     * True when [reply] asks something back: it ends in a question mark, or
     * it is, starts with, or contains as whole words one of [CLARIFY_LEADS].
     */
    fun isClarifyingQuestion(reply: String?): Boolean {
        val raw = reply?.trim().orEmpty()
        if (raw.isEmpty()) return false
        // Checked on the raw text because norm turns '?' into a space.
        if (endsWithQuestionMark(raw)) return true
        val n = norm(raw)
        // Leads need a following space, so a lead that closes a longer reply counts only through
        // the question-mark check.
        if (n.isEmpty()) return false
        // Leads match the whole text, its start, or a whole-word occurrence.
        return CLARIFY_LEADS.any { lead ->
            n == lead || n.startsWith("$lead ") || n.contains(" $lead ")
        }
    }

    /** Closing quotes and brackets that may follow a question mark. */
    private const val QUESTION_TAIL_PUNCT = "\"'\u201d\u2019)]}"

    /** The body ends in '?' under any closing run of [QUESTION_TAIL_PUNCT]. */
    private fun endsWithQuestionMark(raw: String): Boolean {
        // Example: `Which one?")` sheds `)` and `"` and then ends in '?'. Whitespace between
        // closers is trimmed too. Text made only of closers ends empty and returns false.
        var body = raw.trimEnd()
        while (body.isNotEmpty() && body.last() in QUESTION_TAIL_PUNCT)
            body = body.dropLast(1).trimEnd()
        return body.endsWith("?")
    }

    /**
     * True when [reply] says it does not know who the artist is and also
     * promises to look it up.
     */
    fun signalsUnresolvedUncertainty(reply: String?): Boolean {
        val n = norm(reply.orEmpty())
        if (n.isEmpty()) return false
        if (UNKNOWN_ARTIST_LEADS.none { n.contains(it) }) return false
        return LOOK_PROMISE_LEADS.any { n.contains(it) }
    }
}
