package online.telderia.floravivo

/**
 * Parses the things the OWNER says that mean "learn / remember a face" — the
 * deterministic half of face enrolment.
 *
 * Two intents, both fully offline, so attaching a name is an explicit,
 * single-sentence act.
 *
 * 1) "remember me" / "remember my face" (+ close variants) — the owner's own face.
 *
 * 2) "remember my face as <name>" — enrols the speaker's face under the given name.
 *    "remember this face as <name>" and similar forms enrol another person's face.
 *
 * Everything is anchored to whole utterances and rejects quoted / negated / interrogative
 * text, because each intent writes a face signature keyed to a spoken name.
 */
object EnrolIntentParser {

    // Optional greeting, wake word and "please" around a command.
    private const val COMMAND_LEAD = """^(?:(?:hey|hi|hello)[, ]+)?(?:flora[, ]+)?(?:please )?"""
    /**
     * The tail allows only ", please" and trailing "." or "!", so an utterance ending in "?" never
     * matches a grammar.
     */
    private const val COMMAND_TAIL = """(?:[, ]+please)?[.!]*$"""

    // The verbs a face-learning command uses, and nothing else — "describe my face"
    // and "is my face recognised?" are not commands.
    private const val FACE_LEARN =
        "(?:learn|remember|memorise|memorize|save|scan|study|enrol|enroll|recognise|recognize)"

    private val REMEMBER_PHRASES = listOf(
        "remember me",
        "remember my face",
        "learn my face",
        "learn me",
        "memorise me",
        "memorize me",
        "recognise me",
        "recognize me",
        "know my face",
        "know who i am",
        "this is me",
        "look at me and remember",
        "memorise my face",
        "memorize my face",
        "recognise my face",
        "recognize my face",
        "save my face",
        "scan my face",
        "study my face",
        "remember myself",
        "learn myself",
    )

    // The greeting here takes a comma or spaces, like COMMAND_LEAD.
    private val OWNER_COMMAND = Regex(
        "^(?:(?:hey|hi|hello)[, ]+)?(?:flora[, ]+)?(?:please )?(?:" +
            REMEMBER_PHRASES.joinToString("|") { Regex.escape(it) } +
            ")" + COMMAND_TAIL,
    )

    /**
     * Negation words ("don't remember my face", "stop learning faces"). An utterance
     * containing any of them must parse to null.
     */
    private val NEGATED_REQUEST =
        Regex("""\b(?:no|not|never|dont|didnt|cannot|cant|wont|shouldnt|wouldnt|couldnt|isnt|arent|wasnt|werent|hasnt|havent|stop|cancel|refuse)\b""")

    /**
     * A command the owner is QUOTING is not an instruction. Any quote mark, straight
     * or curly, is enough to drop the utterance.
     */
    private val QUOTED_REQUEST =
        Regex("""[\"“”«»`]|(?:^|\W)['‘]|['’](?:\W|$)""")

    // "remember this face as <name>" and similar introductions of another person.
    private val OWNER_INTRO_PATTERNS = listOf(
        Regex("$COMMAND_LEAD$FACE_LEARN (?:this|his|her|their|the) face as ([a-z]+)$COMMAND_TAIL"),
        Regex("$COMMAND_LEAD(?:this is|meet|introduce|remember) ([a-z]+)[, ]+(?:and )?(?:please )?$FACE_LEARN (?:his|her|their|this|the) face(?:[, ]+my friend)?$COMMAND_TAIL"),
        Regex("${COMMAND_LEAD}remember this (?:person|guy|girl|lady|man|woman) as ([a-z]+)[, ]+(?:and )?(?:please )?$FACE_LEARN (?:his|her|their|this|the) face$COMMAND_TAIL"),
    )

    // Self-enrolment under a name only goes through the explicit "my face as <name>" form.
    private val SELF_FACE_PATTERNS = listOf(
        Regex("$COMMAND_LEAD$FACE_LEARN my face as ([a-z]+)$COMMAND_TAIL"),
    )

    // Words that can sit in the name slot but are not names — if the STT gives us one of
    // these, ignore the utterance rather than enrol a "you". Includes question words,
    // filler and praise words.
    val STOP_NAMES = setOf(
        "me", "you", "him", "her", "them", "this", "that", "person", "here", "there", "going",
        "good", "okay", "sure", "flora", "the", "and", "now", "yes", "not", "new", "your", "she",
        "his", "eating", "drinking", "cooking", "working", "doing", "feeling", "thinking",
        "looking", "holding", "wearing", "showing", "making", "having", "trying", "testing",
        "talking", "watching", "playing", "reading", "writing", "driving", "walking", "hungry",
        "thirsty", "tired", "busy", "fine", "ready", "sorry", "done", "home", "back", "just",
        "really", "still", "about", "gonna", "out", "in", "on", "perfect", "great", "cool",
        "amazing", "awesome", "brilliant", "lovely", "wonderful", "nice", "bad", "correct", "right",
        "wrong", "working", "fixed", "better", "best", "enough", "weird", "strange", "funny",
        "crazy", "interesting", "cute", "sweet", "smart", "clever", "helpful", "useful", "excellent",
        "fantastic", "beautiful", "gorgeous", "impressive", "incredible", "delicious", "tasty",
        "handy", "neat", "fun", "exciting", "adorable", "hilarious", "genius", "epic", "thanks",
        "thank", "thankyou", "alright", "so", "very", "my", "a", "an", "all", "it", "well",
        "exactly", "totally", "absolutely", "definitely", "indeed", "sort", "kind", "quite",
        "pretty", "super", "much", "too", "also", "then", "how", "what", "why", "who", "where",
        "when", "which", "no", "nope", "yeah", "yep", "yup", "ok",
    )

    // Phrases that mark a question or a look request: matched as the whole utterance,
    // its opening words, or (for phrases) as whole words inside it.
    private val QUESTION_PHRASE_LEADS = listOf(
        "what do you think", "what am i", "what is", "whats", "do you", "can you", "could you",
        "would you", "is this", "are you", "look at",
    )
    private val QUESTION_WORD_LEADS = listOf("what", "how", "why", "who", "where", "when", "which")

    // Praise and thanks phrases, matched anywhere in the utterance.
    private val PRAISE_PHRASES = listOf(
        "thank you", "thanks", "thankyou", "thank u",
        "thats perfect", "thats great", "thats amazing", "thats awesome",
        "thats brilliant", "thats wonderful", "thats lovely", "thats cool",
        "thats correct", "thats right", "thats exactly right", "thats better",
        "thats it", "thats fine", "thats good", "thats nice", "thats so",
        "thats really", "thats very", "thats super", "thats genius",
        "this is perfect", "this is great", "this is amazing", "this is awesome",
        "this is brilliant", "this is wonderful", "this is lovely", "this is cool",
        "this is correct", "this is excellent", "this is fantastic",
        "great job", "good job", "well done", "nice one", "nicely done",
        "amazing job", "brilliant work", "good work", "great work",
        "perfect thanks", "perfect thank",
        "love it", "i love it",
    )

    // Names that would collide with the owner.
    private val RESERVED_PERSON_NAMES = setOf("owner", "me")

    // Enrolment vocabulary that must never be captured as a name.
    private val ENROLLMENT_WORDS = setOf(
        "face", "faces", "enrol", "enroll", "learn", "remember", "memorise", "memorize",
        "recognise", "recognize", "save", "scan", "study",
    )

    // Drops straight and curly apostrophes so "don't" and "dont" compare equal.
    private fun deApos(s: String): String = s.replace("'", "").replace("’", "")

    fun looksLikeQuestionOrLook(saidRaw: String): Boolean {
        val said = saidRaw.lowercase().trim()
        if (said.isEmpty()) return false
        // Any utterance ending in "?" counts, whatever its words.
        if (said.endsWith("?")) return true
        if (WorldVision.isLookRequest(saidRaw)) return true
        val plain = deApos(said)
        return QUESTION_PHRASE_LEADS.any { lead ->
            val clean = deApos(lead)
            // A phrase lead counts as the whole utterance, its opening words, or whole words
            // inside it. A single question word counts only as the whole utterance or its first
            // word.
            plain == clean || plain.startsWith("$clean ") || plain.contains(" $clean ")
        } || QUESTION_WORD_LEADS.any { plain == it || plain.startsWith("$it ") }
    }

    /** True when the utterance contains praise or thanks. */
    fun looksLikePraiseOrThanks(saidRaw: String): Boolean {
        val said = saidRaw.lowercase().trim()
        if (said.isEmpty()) return false
        val clean = deApos(said)
        // Phrases match as plain substrings of the apostrophe-free text, so "that's great" is
        // caught as "thats great".
        return PRAISE_PHRASES.any { clean.contains(deApos(it)) }
    }

    /** A captured, capitalised name — or null if we shouldn't enrol off this audio. */
    private fun extractName(said: String, patterns: List<Regex>): String? {
        for (p in patterns) {
            // Only the first word of group 1 is used. A failed match or an empty capture moves on
            // to the next pattern.
            val candidate = p.matchEntire(said)?.groupValues?.getOrNull(1)?.trim()
                ?.split(" ")?.firstOrNull { it.isNotBlank() } ?: continue
            // Each filter rejects this candidate only, and a later pattern may still yield a name.
            // "as a" fails here on length.
            if (candidate.length !in 2..20) continue          // too short / too long to be a name
            if (!candidate.all { it.isLetter() }) continue     // names are letters — kills noise
            if (candidate in STOP_NAMES) continue              // "as me" — not a name
            if (candidate in RESERVED_PERSON_NAMES) continue   // "owner"/"me" can't shadow the owner
            if (candidate in ENROLLMENT_WORDS) continue        // "remember my faces" is not a name
            // Only the first letter is raised: "sam" becomes "Sam".
            return candidate.replaceFirstChar { it.uppercase() }
        }
        return null
    }

    /**
     * Checks run in a fixed order and the first rejection or match wins: empty, negated or quoted,
     * identity question, name statement, owner command, question or look, praise, then the two
     * naming grammars.
     */
    fun parse(saidRaw: String): Intent? {
        // Whitespace runs collapse to one space because every grammar below uses literal single
        // spaces.
        val said = saidRaw.lowercase().trim().replace(Regex("\\s+"), " ")
        if (said.isEmpty()) return null
        // Negation and quotation anywhere in the utterance beat every grammar below.
        if (NEGATED_REQUEST.containsMatchIn(deApos(said)) || QUOTED_REQUEST.containsMatchIn(said)) {
            return null
        }
        // A question about whose face this is must not be read as an enrolment.
        if (FaceIdentityQuestion.matches(saidRaw)) return null
        // A statement of a name is handled elsewhere, not as a face enrolment.
        if (NameMemoryIntent.isNameStatement(saidRaw)) return null
        // The owner command is tried before the question and look filter: "look at me and
        // remember" starts with the "look at" lead and would otherwise be dropped.
        if (OWNER_COMMAND.matches(said)) return Intent.Owner
        if (looksLikeQuestionOrLook(saidRaw)) return null
        // Praise and thanks are conversation, not commands.
        if (looksLikePraiseOrThanks(saidRaw)) return null
        // The two grammars need a different word before "face" ("this", "his", "her", "their" or
        // "the" versus "my"), so at most one of them yields a name.
        extractName(said, OWNER_INTRO_PATTERNS)?.let { return Intent.OwnerIntroduces(it) }
        extractName(said, SELF_FACE_PATTERNS)?.let { return Intent.SelfIntroduces(it) }
        return null
    }

    sealed class Intent {
        /** "remember me" — the owner's own face. */
        object Owner : Intent()

        /** "remember my face as <name>" — the speaker's face under an explicit name. */
        data class SelfIntroduces(val name: String) : Intent()

        /** "remember this face as <name>" — the owner introduces another person. */
        data class OwnerIntroduces(val name: String) : Intent()
    }
}
