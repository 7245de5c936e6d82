package online.telderia.floravivo

import java.util.Locale

/** Decides whether a spoken line asks FLORA to look through the camera, and which lens to use. */
object WorldVision {
    enum class Camera { FRONT, REAR }

    const val LOOKING_STATUS = "Looking\u2026"
    const val LOOKING_TITLE = "Here's what I'm looking at"

    /** Spoken requests for the front/selfie lens. */
    private val FRONT_PHRASES = listOf(
        "use the front camera", "use your front camera",
        "use the selfie camera", "use your selfie camera",
        "switch to the front camera", "switch to front camera",
        "switch to your front camera", "flip to the front",
        "turn on the front camera", "turn on your front camera",
        "with the front camera", "with your front camera",
        "through the front camera", "through your front camera",
    )

    /** The rear/outward-lens counterpart. */
    private val REAR_PHRASES = listOf(
        "use the back camera", "use your back camera",
        "use the rear camera", "use your rear camera",
        "switch to the back camera", "switch to back camera",
        "switch to your back camera", "switch to the rear camera",
        "switch to your rear camera", "with the back camera", "with your back camera",
        "with the rear camera", "with your rear camera",
        "through the back camera", "through your back camera",
        "through the rear camera", "through your rear camera",
        "turn on the back camera", "turn on the rear camera",
    )

    /** Spoken look-requests. */
    private val LOOK_PHRASES = listOf(
        "what do you see", "what can you see", "what are you seeing",
        "tell me what you see", "describe what you see",
        "what do you think this is", "whats in front of you",
        "what is in front of you", "is this safe to eat", "can i eat this",
        "whats in the fridge", "what is in the fridge", "look in the fridge", "look at the fridge",
        "look through your camera", "use your camera", "look with your camera",
    )

    // Noise words that may follow a request's core to the line end: "what do you see please".
    private val LINE_TAIL = "(?:\\s+(?:thing|things|one|ones|here|there|over there|right here|in my hand|for me|please|flora|now|right now|then|tonight|today|for dinner|for lunch|for breakfast|called|for))*"

    // Noise words allowed BEFORE the request core: "so what do you see",
    // "please read this for me", "can you tell me what you see".
    private val LINE_LEAD = "(?:(?:hey|hi|ok|okay|so|and|um|uh|please|flora|can you tell me|tell me)\\s+)*"

    /** Lines that, as a whole, ask for a look. */
    private val WHOLE_LINE_PHRASES = listOf(
        "what is this", "whats this", "what is that", "whats that",
        "what are these", "what are those", "do you see this", "can you see this",
        "can you see that", "do you see that", "what do you think of this",
        "what do you make of this", "describe that", "look around", "can you see me", "do you see me",
        "what am i eating", "what am i wearing", "what am i cooking",
        "what am i drinking", "what am i making",
        "what am i looking at", "what im looking at", "what im looking it", "what i am looking at", "what am i looking it",
        "can you see what im looking at", "can you see what im looking it", "can you see what i am looking at",
        "do you see what im looking at", "do you see what im looking it", "do you see what i am looking at",
        "who am i", "who am i flora", "do you know who i am", "do you know me",
        "do you recognise me", "do you recognize me",
        "can you recognise me", "can you recognize me",
        "do you know who this is",
        "how do i look", "what do i look like",
        "what am i wearing today",
        "what can i eat", "what should i eat", "what could i eat",
        "look at this", "look at that", "look at these", "look here",
        "take a look", "have a look", "check this out", "check it out",
        "describe this", "identify this", "read this", "read this for me", "what does this say",
        "what do you reckon this is", "what do you reckon that is",
        "what am i holding", "what im holding", "whats in my hand", "what is in my hand",
        "look at me", "look at my face", "look at us", "look at yourself",
        "can you see my face", "take a selfie", "take a picture of me", "take a photo of me",
    )
    private val WHOLE_LINE = Regex("^$LINE_LEAD(?:${WHOLE_LINE_PHRASES.joinToString("|")})$LINE_TAIL$")

    // "look at this X" where X names a thing.
    private val LOOK_AT_NAMED_THING =
        Regex("^(?:(?:hey|hi|ok|okay|so|and|um|uh|no|please|flora)\\s+)*(?:look at|have a look at|take a look at|can you see|do you see) (?:this|these) (?!(?:i|im|it|its|is|was|we|you|what|how|thats|one|thing|things)\\b)[a-z]")
    // "what is this X" where X names a thing rather than a topic.
    private val WHAT_IS_NAMED_THING =
        Regex("^(?:(?:hey|hi|ok|okay|so|and|um|uh|no|please|flora)\\s+)*(?:(?:what is|whats|what are) (?:this|that|these|those)|(?:read|identify) (?:this|these)) (?!(?:i|im|it|its|is|was|we|you|what|how|thats|one|thing|things|about|supposed|meant|mean|means|like|all|so|going|gonna|for|called|to|in|on|of|and|or|but|if|when|because|week|weekend|time|year|month|day|night|country|idea|guy|person|mood|feeling|feelings|situation|problem|story|song|noise|sound|smell|weather|movie|movies|film|show|series|episode|message|messages|email|text|article|news|video|game|app|website|site|page|link|post|stuff|question|joke|podcast|word|name|number|date|place|plan|deal|price|bill)\\b)[a-z]+(?:\\s+(?:called|for me|here|there|right here|over there|please|flora|now|in my hand|thing|one))?$")

    // "what do you think of what i am eating" asks about what is being SHOWN. It names no
    // object, so the two patterns above miss it.
    private val OPINION_OF_SHOWN =
        Regex("\\bwhat do you (?:think|reckon) (?:of|about) what (?:im|i am) (?:eating|wearing|holding|cooking|drinking|making)\\b")

    // Taking a look oneself ("let me have a look", "i have to take a look") is no camera
    // request, unless something is held out to the camera (HARD_OBJECT).
    private val SELF_LOOK =
        Regex("\\b(?:i|ill|i will|let me|lets|we|well|we will|i need to|i should|im going to|i am going to|i have to|i must|i might|i can|i could|you should|you can)\\s+(?:take|have)\\s+a\\s+look\\b")

    // Bare look commands.
    private val BARE_LOOK = setOf("look", "see this", "see that")

    private val LOOK_VERB =
        Regex("\\b(look|looking at|see|show you|show me|check|checking|take a look|have a look|what is|whats|what am i|what im|what i have|what i m|identify|describe|tell me what|read this|read that|read it)\\b")
    // Something held or shown to the camera.
    private val HARD_OBJECT =
        Regex("\\b(in my hand|in my hands|what im holding|what i am holding|im holding this|im holding that|holding this|holding that|hold this|hold that|showing you|in front of you|in front of the camera|this thing|that thing)\\b")
    // Imperative deixis at the line end: "read it", "look at this for me".
    private val VERB_AT_DEIXIS = Regex("\\b(look at|looking at|see|check out|identify|describe|read)\\s+(this|that|these|those|it)(\\s+(thing|things|one|ones|here|there|over there|right here|for me|please|flora|now))*$")
    // "look what i have" points at something held without naming it; "what i have to" is excluded.
    private val LOOK_AT_WHAT_I_HAVE = Regex("\\b(look|look at|see|show you|identify)\\s+what\\s+(i have|ive got|i have got|i got|im holding|i am holding)\\b(?!\\s+to\\b)")

    // Self-reference.
    private val SELF_REF = Regex("\\b(me|my face|myself|at us|a selfie|the selfie|selfie)\\b")

    // Idioms that contain a look verb but ask for no look: "look forward to", "you look tired".
    private val LOOK_VERB_NEG =
        Regex("\\b(looking forward|look forward|look into|looking into|look after|look out|look up|looks (good|great|nice|bad|lovely|amazing|awful|tired|sad|happy|delicious|off|weird)|look (good|great|nice|bad|lovely|amazing|awful|tired|sad|happy|delicious|off|weird)|you look|i look|we look|they look|it looks|that looks|this looks)\\b")

    // Lines that ask about memory rather than store something new.
    private val SG_REMEMBER_NEG = Regex(
        "\\bdo you remember\\b|\\bi remember\\b|\\bremember when\\b|" +
            "\\bwhere\\b|\\bforget\\b|\\bdelete\\b|\\bremove\\b|\\bstop remembering\\b|" +
            "\\bwhat did i\\b|\\bwhats in\\b|\\bhave i\\b|\\bfind\\b",
    )

    private val SG_REMEMBER_VERB =
        Regex("\\b(remember|save|log|note|make a note|take note|record|keep track)\\b")

    // A thing that is not in view at all: a song, a sound, a smell, or a check on the
    // speaker's own situation.
    private val NOT_VISUAL = Regex(
        "\\b(song|songs|music|tune|melody|sound|sounds|noise|noises|ringtone|podcast|smell|smells)\\b" +
            "|\\bcheck (?:that|whether|if) (?:i|we|you|my|our)\\b",
    )

    // Eyes off. Checked before any intent fires.
    private val NEGATED_LOOK = Regex(
        "\\b(dont|do not|never|stop|no need to|please dont)\\s+(?:\\w+\\s+){0,3}?(look|looking|use|using|take|taking|see|seeing|show|showing|open|opening|turn on|snap|snapping)\\b" +
            "|\\bno (camera|cameras|picture|pictures|photo|photos)\\b",
    )

    // "see this as a win" is framing, not a request to look.
    private val SEE_AS = Regex("\\bsee (?:it |this |that |them )?as\\b")

    // Words that name the camera or something shown, even in a line about a non-visual topic.
    private val EXPLICIT_LOOK =
        Regex("\\b(look at|looking at|take a look|have a look|camera|photo|picture|see this|see that|in my hand|holding)\\b")

    // Pointing at something present: "this is", "these here", "right here".
    private val SG_DEIXIS =
        Regex("\\b(this|these) (is|are)\\b|\\bthose (are)\\b|\\b(this|these|that|those) (here|over here|right here)\\b|\\b(right|over) here\\b")

    /**
     * Locale.ROOT keeps lowercasing the same on every device locale. "Hey, what's THIS?!" becomes
     * "hey whats this".
     */
    private fun norm(s: String): String =
        // Apostrophes are dropped before punctuation splits, so "what i'm holding" becomes
        // "what im holding".
        s.lowercase(Locale.ROOT)
            .replace("'", "").replace("\u2019", "")
            .replace(Regex("[\\p{Punct}]+"), " ").replace(Regex("\\s+"), " ").trim()

    // Lead-in words stripped from a request, including corrections like "wrong camera".
    private val REQUEST_LEAD =
        Regex("^(?:(?:hey|hi|ok|okay|so|and|um|uh|please|flora|now|wrong camera|no i said)\\s+)*")

    // Lines that talk about a phrase instead of asking: "explain ...", "the phrase ...".
    private val META_REQUEST =
        Regex("^(?:(?:explain|translate|define|repeat|say|quote|discuss|rewrite|summari[sz]e)|(?:what|whats) (?:does|is) (?:the )?(?:phrase|sentence|expression|word|command|question|instruction)|(?:the|a|an|this|that) (?:phrase|sentence|expression|word|command|question|instruction|example)|if|when|suppose|imagine|pretend|(?:i|he|she|they|we) (?:said|say|asked|ask|wrote|write|mean))\\b")

    // "... is a command", "... appears in the book".
    private val META_SUFFIX =
        Regex("\\b(?:(?:is|are|was|were|as)\\s+(?:(?:a|an|the)\\s+)?(?:command|phrase|instruction|example|sentence|question|expression|quote)(?=$|\\s+(?:in|from|on|that|which|used|meaning|about)\\b)|(?:appears?|occurs?|is (?:quoted|mentioned|written|printed))\\s+(?:in|on)\\b)")

    /** The request a line makes, with quoted spans blanked out and lead-in words removed.
     *  Null when nothing is left, a quote is left open, or the line talks about a phrase
     *  instead of asking. */
    internal fun requestLine(said: String?): String? {
        // Over-long lines are never treated as requests.
        if (said == null || said.isBlank() || said.length > 4096) return null
        // Quoted words are mentioned, not asked, so they are blanked out.
        val sb = StringBuilder()
        // Holds the closing character of the quote that is open, or null outside quotes. Each
        // input character becomes exactly one output character, so quoted text turns into spaces
        // and the words around it stay apart.
        var pairOpen: Char? = null
        for (ci in said.indices) {
            val c = said[ci]
            // Inside a quote every character is blanked, including the closer and any other quote
            // marks, so quotes never nest.
            if (pairOpen != null) {
                sb.append(' ')
                if (c == pairOpen) pairOpen = null
                continue
            }
            // The character that will close a quote opened by c, or null when c is ordinary text.
            val pairClosing = when {
                // An apostrophe GLUED to a word is a contraction's, never an opening
                // quote: "don't", "I'm" and "I've" must survive.
                c == '"' -> '"'
                // "don't" keeps its apostrophe here, and norm later turns it into "dont".
                c == '\'' && ci > 0 && said[ci - 1].isLetterOrDigit() -> null
                c == '\''  -> '\''
                c == '`' -> '`'
                c == '\u201C' -> '\u201D'
                c == '\u2018' && ci > 0 && said[ci - 1].isLetterOrDigit() -> null
                c == '\u2018' -> '\u2019'
                // A right single quote that starts the line or follows a non-letter opens a quote
                // that another right single quote closes. After a letter it is an apostrophe and
                // falls through to the else branch.
                c == '\u2019' && ci == 0 -> '\u2019'
                c == '\u2019' && ci > 0 && !said[ci - 1].isLetterOrDigit() -> '\u2019'
                else -> null
            }
            if (pairClosing == null) {
                sb.append(c)
            } else {
                // The opening mark is blanked too, so only the text between the marks is affected.
                sb.append(' ')
                pairOpen = pairClosing
            }
        }
        // An unclosed quote leaves no way to tell where the mention ends: say "look at this
        // returns null.
        if (pairOpen != null) return null
        val s = sb.toString()
        // REQUEST_LEAD is anchored and repeats, so one replaceFirst strips a whole run: "hey um
        // please look" becomes "look".
        val core = REQUEST_LEAD.replaceFirst(norm(s), "")
        // The meta checks run after the lead is removed, so "okay explain what do you see" is
        // still rejected.
        if (core.isBlank() || META_REQUEST.containsMatchIn(core) || META_SUFFIX.containsMatchIn(core)) return null
        // Only "play ..." lines go on to the camera check; all other lines are returned as they
        // are.
        if (!core.startsWith("play ")) return core
        // "play ..." counts only when the rest is a camera action.
        val played = core.removePrefix("play ")
        // "play use the front camera" yields "use the front camera". Any other "play" line, such
        // as "play a song", is never a look request.
        return if (cameraAction(played, FRONT_PHRASES) || cameraAction(played, REAR_PHRASES)) played else null
    }

    // Folds spoken variants of the selfie lens ("front-facing camera") into "front camera".
    private fun cameraWords(n: String): String = n
        .replace(Regex("front[- ]facing(?: video[- ]calling)? camera|video[- ]calling camera"), "front camera")
        // A doubled "your" is dictation stutter.
        .replace(Regex("\\byour(?: your)+\\b"), "your")
        // A leading "can you" is dropped.
        .replace(Regex("^(?:can|could|would|will) you "), "")

    // A follow-up clause after a camera action: "and look at this", "to read it".
    private val CAMERA_FOLLOWUP =
        Regex("^(?:and|then|to) (?:look|see|read|describe|identify|scan|remember|log|use|switch|turn on|tell me what)\\b.*$")

    private fun explicitlyFront(n: String): Boolean = cameraAction(n, FRONT_PHRASES)

    /**
     * The vetoes must run before the matchers, because many matchers below would accept a negated
     * or idiomatic line such as "dont look at this".
     */
    fun isLookRequest(said: String?): Boolean {
        // requestLine has already lowercased the line, stripped punctuation and apostrophes,
        // blanked quotes and removed lead-ins, so all patterns below see text like "whats this".
        val s = requestLine(said) ?: return false
        // Eyes off wins outright.
        if (NEGATED_LOOK.containsMatchIn(s)) return false
        // Framing, not a command: "see this as a fresh start".
        if (SEE_AS.containsMatchIn(s)) return false
        // An intangible topic wins over a bare look verb, because the camera cannot carry any of
        // it, unless the line also names the camera or something held.
        if (NOT_VISUAL.containsMatchIn(s) &&
            !EXPLICIT_LOOK.containsMatchIn(s)
        ) return false
        // Taking a look oneself needs no camera unless a hard object escorts it.
        if (SELF_LOOK.containsMatchIn(s) && !HARD_OBJECT.containsMatchIn(s)) return false
        // Phrase and whole-line matches are checked before the looser heuristics in the return
        // expression.
        if (phraseRequest(s)) return true
        if (WHOLE_LINE.matches(s)) return true
        if (LOOK_AT_NAMED_THING.containsMatchIn(s)) return true
        if (WHAT_IS_NAMED_THING.containsMatchIn(s)) return true
        if (isShownOpinion(s)) return true
        // The last clauses are tried in order, and the first true one ends the check.
        return explicitlyFront(s)
            || lensModifier(s, FRONT_PHRASES)
            || cameraAction(s, REAR_PHRASES)
            || lensModifier(s, REAR_PHRASES)
            || isSpatialRememberIntent(s)
            // A cooking request ("what can I make with this?") needs the camera to see the
            // ingredients.
            || isCookIntent(s)
            || isRobustObjectLook(s)
            || s in BARE_LOOK
            // A short bare look command followed only by noise words: "look here".
            || (s.length <= 12 && !LOOK_VERB_NEG.containsMatchIn(s) &&
                BARE_LOOK.any { s == it || (s.startsWith("$it ") && Regex("^$LINE_TAIL$").matches(s.removePrefix(it))) })
    }

    /** A look phrase alone or followed only by noise words, or a request to use the camera. */
    private fun phraseRequest(n: String): Boolean {
        if (LOOK_PHRASES.any { p ->
                val np = norm(p)
                // removePrefix leaves the leading space, which LINE_TAIL needs: "what do you see
                // please" leaves " please".
                n == np || (n.startsWith("$np ") && Regex("^$LINE_TAIL$").matches(n.removePrefix(np)))
            }
        ) return true
        // None of these three phrases starts with "with" or "through", so cameraAction does not
        // filter any of them out.
        return cameraAction(n, listOf("look through your camera", "use your camera", "look with your camera"))
    }

    /** The opinion question must start the line and be followed only by noise words. */
    private fun isShownOpinion(s: String): Boolean {
        val m = OPINION_OF_SHOWN.find(s) ?: return false
        // The question must start at index 0, and everything after its last character may only be
        // noise: "what do you think of what im eating please".
        return m.range.first == 0 && Regex("^$LINE_TAIL$").matches(s.substring(m.range.last + 1))
    }

    /** Whether the line is one of the phrases, alone, with trailing noise words, or followed
     *  by a camera follow-up. Lens modifiers ("with ...", "through ...") are left to
     *  lensModifier. */
    private fun cameraAction(n: String, phrases: List<String>): Boolean {
        // cameraWords folds lens variants in first: "can you use the front facing camera" becomes
        // "use the front camera".
        val line = cameraWords(n)
        // Lens-modifier phrases are skipped here; lensModifier handles them only when a look
        // request comes before them.
        for (p in phrases.filter { !it.startsWith("with ") && !it.startsWith("through ") }) {
            val np = norm(p)
            when {
                line == np -> return true
                // The remainder is trimmed and then given back one leading space so LINE_TAIL's
                // leading \s+ can match it. The untrimmed-then-trimmed form is also tried against
                // CAMERA_FOLLOWUP: "use the rear camera and read this".
                line.startsWith("$np ") ->
                    if (Regex("^$LINE_TAIL$").matches(" " + line.removePrefix(np).trim())
                        || CAMERA_FOLLOWUP.matches(line.removePrefix(np).trim()))
                        return true
            }
        }
        return false
    }

    /** A look request ending in a lens modifier: "what do you see with your front camera". */
    private fun lensModifier(
        n: String,
        phrases: List<String>,
    ): Boolean =
        phrases
            .filter { it.startsWith("with ") || it.startsWith("through ") }
            .any {
                // What precedes the modifier must itself be a look request.
                val tail = " " + norm(it)
                // Lens variants are folded; the added leading space keeps a leading "can you".
                val line = cameraWords(" $n").drop(1)
                // This recurses into isLookRequest on the shorter head, so it ends. "what do you
                // see with your front camera" checks "what do you see". A line that is only the
                // modifier has no leading space, so it never matches.
                line.endsWith(tail) && isLookRequest(line.removeSuffix(tail))
            }

    // Places things are stored.
    private val STORAGE_PLACE = Regex(
        "\\b(drawer|drawers|box|toolbox|bin|bins|cupboard|shelf|shelves|cabinet|" +
            "garage|shed|case|bag|fridge|freezer|pantry|hook|hooks|pegboard|folder|" +
            "file|rack|tray|basket|jar|tin|container|desk|table|counter|wardrobe|" +
            "closet|safe|boot|bakkie|car|workshop|workbench|bench|kitchen|bedroom|" +
            "bathroom|study|office|attic|loft|basement|cellar|storeroom|store room|" +
            "wall|door|bucket|crate|chest|trunk|pocket|wallet|cubby|locker|stand|" +
            "holder|organiser|organizer)\\b",
    )
    // "X is in the kitchen" / "X goes on the fridge" states a location.
    private val SG_LOCATION =
        Regex("\\b(is|are|goes|go|lives|live|stays|stay|sits|kept)\\s+(in|on|inside|under|behind|at|into|next to|on top of)\\b")
    // A time after the location verb: "is at noon", "is on monday".
    private val SG_TIME_OBJECT =
        Regex("^(?:the |a |an |about |around |exactly )?(?:january|february|march|april|may|june|july|august|september|october|november|december|jan|feb|mar|apr|jun|jul|aug|sep|sept|oct|nov|dec|monday|tuesday|wednesday|thursday|friday|saturday|sunday|weekend|weekday|today|tomorrow|tonight|morning|afternoon|evening|night|noon|midday|midnight|spring|summer|autumn|winter|christmas|easter|one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve|half past|quarter|next|this (?:week|month|year|weekend)|a (?:week|month|year|fortnight)|\\d{1,2}(?::\\d{2})?\\s?(?:am|pm|h|oclock)?|\\d{1,2}(?:st|nd|rd|th)|\\d+ (?:days|weeks|months|years|minutes|hours))\\b")
    // "this is the best day" points at a time, not at something in view.
    private val DEIXIS_IS_A_TIME =
        Regex("\\b(?:this is|these are)\\b(?:\\s+\\w+){0,3}?\\s+(?:day|days|week|weeks|weekend|month|months|year|years|time|times|night|nights|morning|evening|moment|life|summer|winter|holiday|holidays)\\b")
    // The location phrase must name a storage place: "is in the garage".
    private fun saysWhereSomethingIs(n: String): Boolean =
        SG_LOCATION.findAll(n).any { m ->
            val tail = n.substring(m.range.last + 1).trimStart()
            // A time is not a place.
            !SG_TIME_OBJECT.containsMatchIn(tail) && STORAGE_PLACE.containsMatchIn(tail)
        }
    // The thing placed must not be a person or an animal.
    private val LIVING_SUBJECT = Regex(
        "\\b(i|we|he|she|they|you|son|sons|daughter|daughters|wife|husband|mom|mum|mother|" +
            "dad|father|brother|sister|kid|kids|children|child|baby|boss|friend|friends|" +
            "family|people|dog|dogs|cat|cats|puppy|kitten|granny|grandma|grandpa|neighbour|neighbor)\\b",
    )
    // FORM A -- imperative: the COMMAND is to PUT the thing somewhere ("keep the cartridges
    // in the safe"; "hang the keys on the pegboard by the door").
    private val SG_PLACEMENT_A = Regex(
        "\\b(put|keep|kept|stash|stashed|hang|hung|store|stored)\\s" +
            "+(?:the |this |that |my |our |a |an )?[a-z0-9][a-z0-9 '\\-]{0,40}?" +
            "\\s+(in|on|inside|under|behind|into|at)\\b",
    )
    // FORM B -- belongings LIVE somewhere ("the keys go on the hook", "that rope stays in
    // the case").
    private val SG_PLACEMENT_B = Regex(
        "\\b(?:the |this |that |my |our )?[a-z0-9][a-z0-9 '\\-]{0,40}?" +
            "\\s+(goes|go|lives|live|belongs|belong|stays|stay|is kept|are kept|should go)" +
            "\\s+(in|on|inside|under|behind|at)\\b",
    )
    /**
     * The placement must start the line, the text after the preposition must name a storage place,
     * and the matched span must not name a person or an animal. "put the keys in the drawer"
     * qualifies, while "put my son in the car" does not.
     */
    private fun placesAThing(re: Regex, n: String): Boolean =
        re.findAll(n).any { m ->
            m.range.first == 0 &&
                STORAGE_PLACE.containsMatchIn(n.substring(m.range.last + 1)) &&
                !LIVING_SUBJECT.containsMatchIn(m.value)
        }

    // A request to remember where something is kept, which the camera records.
    private fun isSpatialRememberIntent(n: String): Boolean {
        if (n.isEmpty()) return false
        // This veto also covers the placement forms, so "where did i put the keys" never counts.
        if (SG_REMEMBER_NEG.containsMatchIn(n)) return false
        // Only the first remember verb is looked at, and it must start the line.
        SG_REMEMBER_VERB.find(n)?.let { v ->
            if (v.range.first == 0) {
                // "remember this is my charger" counts, but "remember this is the best day" points
                // at a time and does not.
                val described = SG_DEIXIS.containsMatchIn(n) && !DEIXIS_IS_A_TIME.containsMatchIn(n)
                // "remember the spare key is in the drawer" counts. "remember the meeting is at
                // noon" does not, because a time after the location verb is never read as a place.
                val stated = saysWhereSomethingIs(n)
                // "remember this is ..." points at what is in view; "remember X is in the
                // drawer" states where it is kept.
                if (described || stated) return true
            }
        }
        // Form A is the imperative form: "keep the cartridges in the safe".
        if (placesAThing(SG_PLACEMENT_A, n)) return true
        // Form B counts only when the line opens with a determiner, so "the keys go on the hook"
        // counts and "they go on the hook" does not.
        if (Regex("^(?:the|this|that|my|our)\\s+").containsMatchIn(n) && placesAThing(SG_PLACEMENT_B, n)) return true
        return false
    }

    // Cooking requests: "what can i make", "recipe ideas", "scan my fridge".
    private val SG_COOK =
        Regex("\\b(what (?:can|could|should) i (?:make|cook|eat|prepare|whip up)(?!\\s+(?:of|to|for (?:my|your|a|the) (?:health|diet|weight))\\b)|what (?:can|could) i (?:make|cook) with|(?:any|give me|suggest|find me|got|have you got)\\s+(?:a |an |some )?recipes?(?:\\s+ideas?)?(?!\\s+(?:for|of|from|on|about|book|books)\\b)|recipe ideas?|cook something with (?:this|these|that|what)|(?:something|what) to (?:cook|make|eat)(?!\\s+(?:of|to|me|you|him|her|them|us|it)\\b)|scan (?:my )?(?:fridge|freezer|pantry|cupboard)|log (?:my )?(?:fridge|freezer|pantry|cupboard|whats in))\\b")

    // A cooking request must start the line and may only point at what is shown after it.
    private fun isCookIntent(n: String): Boolean {
        // The cooking phrase must start the line.
        val m = SG_COOK.find(n) ?: return false
        if (m.range.first != 0) return false
        val tail = n.substring(m.range.last + 1)

        // After the phrase only a pointer to what is shown and noise words may follow. "what can i
        // make with these ingredients please" passes, while "what can i cook for my family" does
        // not.
        return Regex("^(?:\\s+(?:with|from|using) (?:this|these|that|those|what i have|what ive got|what is here)(?: ingredients?)?)?$LINE_TAIL$").matches(tail)
    }

    // A look verb leading the line and aimed at something held or pointed at.
    private fun isRobustObjectLook(n: String): Boolean =
        n.isNotEmpty() && LOOK_VERB_NEG.replace(n.replaceFirst(Regex("^(?:(?:can|could|would|will|do) you )?"), ""), " ").let { body ->
            // A leading "can you" or "do you" is dropped, then idioms are blanked so "look
            // forward to this" cannot supply the look verb, and the look verb must then open the
            // clause.
            val m = LOOK_VERB.find(body)
            // HARD_OBJECT is tested on the full line, but deixis and "what i have" are tested on
            // the line with idioms removed.
            m != null && m.range.first == 0 &&
                (HARD_OBJECT.containsMatchIn(n)
                    || VERB_AT_DEIXIS.containsMatchIn(body)
                    || LOOK_AT_WHAT_I_HAVE.containsMatchIn(body)) &&
                // A self-reference clears the bar only by pointing at something HELD.
                (!SELF_REF.containsMatchIn(n)
                    || Regex("\\b(in my hand|in my hands|what im holding|what i am holding|im holding this|im holding that|holding this|holding that|hold this|hold that|showing you|in front of you|this thing|that thing|this one|that one)\\b").containsMatchIn(n))
        }

    /** Which lens a line wants: REAR unless the front lens is asked for. */
    fun cameraFor(said: String?): Camera {
        // Null input and lines that are not look requests default to the rear lens.
        val n = requestLine(said) ?: return Camera.REAR
        // This takes the raw line, so isLookRequest runs requestLine again on its own.
        if (!isLookRequest(said)) return Camera.REAR
        // A rear request in any clause wins.
        val clauses = Regex("\\s+(?:and|then)\\s+").split(n)
        // The line is split on "and" and "then" so a lens named in any clause is found. A rear
        // request wins over a front one in the same line: "use the front camera then switch to the
        // back camera" gives REAR.
        if (clauses.any { cameraAction(it, REAR_PHRASES) }) return Camera.REAR
        if (lensModifier(n, REAR_PHRASES)) return Camera.REAR
        if (clauses.any { explicitlyFront(it) }) return Camera.FRONT
        if (lensModifier(n, FRONT_PHRASES)) return Camera.FRONT
        // The object-centred intents are checked before FRONT_LINE, so a line that both points at
        // a held thing and mentions the speaker stays on the rear lens.
        if (isSpatialRememberIntent(n)) return Camera.REAR
        // A cooking request is about the ingredients, so the rear lens.
        if (isCookIntent(n)) return Camera.REAR
        // An object question is about what is in front of the REAR lens.
        if (isRobustObjectLook(n)) return Camera.REAR
        // Questions about the speaker want the front lens.
        if (FRONT_LINE.matches(n)) return Camera.FRONT
        // Everything else, including plain "what is this", uses the rear lens.
        return Camera.REAR
    }

    fun promptFor(said: String?): String {
        val s = said?.trim() ?: ""
        // A null or blank line falls back to a generic describe request. Other lines are passed
        // through trimmed but otherwise unchanged, quotes included.
        return if (s.isNotEmpty()) s else "What do you see? Describe it for me."
    }

    /**
     * camera.name puts the enum constant into the text as it stands, "FRONT" or "REAR", so
     * renaming a constant changes the prompt.
     */
    fun capturePrompt(said: String?, camera: Camera): String =
        "Current attached photo: " + camera.name +
            " camera. Answer from this photo; earlier photos are not attached. Saved pet names and markings are context, not proof of identity. If similar pets cannot be distinguished in this photo, say so and ask for a distinctive marking.\n\n" +
            promptFor(said)

    // Whole lines about the speaker, which want the front lens.
    private val FRONT_LINE = Regex(
        "^" +
            "$LINE_LEAD" +
            "(?:(?:can|do) you see me|look at me|look at my face|look at us|look at yourself|can you see my face|take a selfie|take a (?:picture|photo) of me|who am i|do you know who i am|do you know me|(?:do|can) you recogni[sz]e me|how do i look|what do i look like|what am i wearing)" +
            "$LINE_TAIL" +
            "$",
    )

}
