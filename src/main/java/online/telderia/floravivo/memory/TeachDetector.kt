package online.telderia.floravivo.memory

/**
 * Decides whether an utterance is the user TEACHING the assistant a fact
 * that should be remembered.
 *
 * Two trigger surfaces. EXPLICIT leads — "remember …", "don't forget …",
 * "note that …", "keep in mind …", "for the record …", "please remember …"
 * — capture whatever follows the lead. IMPLICIT statements — self-referential
 * facts, possessive statements, location and naming statements — capture the
 * whole utterance.
 *
 * The detector is fully local and pure (no Android or network deps).
 *
 * Questions ("can you remember what I said?"), commands ("play the new
 * album") and a lead without usable content all fall through to null.
 */
object TeachDetector {

    private const val DO_NOT_FORGET = "do not forget"

    private const val OCCUPATIONS = "plumber|electrician|carpenter|builder|mechanic|welder|painter|plasterer|roofer|teacher|lecturer|tutor|nurse|doctor|surgeon|dentist|pharmacist|paramedic|vet|veterinarian|engineer|developer|programmer|designer|architect|accountant|lawyer|attorney|advocate|paralegal|banker|cashier|clerk|manager|supervisor|director|consultant|analyst|scientist|researcher|chemist|technician|driver|pilot|captain|farmer|chef|cook|baker|barista|waiter|waitress|bartender|cleaner|gardener|hairdresser|barber|beautician|tailor|seamstress|jeweller|photographer|journalist|editor|writer|author|artist|musician|actor|actress|dancer|salesperson|salesman|saleswoman|marketer|recruiter|receptionist|secretary|administrator|courier|delivery\\s+driver|security\\s+guard|guard|police\\s+officer|officer|firefighter|soldier|miner|fisherman|labourer|electrical\\s+engineer|software\\s+engineer|civil\\s+engineer|mechanical\\s+engineer|contractor|freelancer|entrepreneur|founder|shopkeeper|trader|physiotherapist|psychologist|therapist|counsellor|social\\s+worker|midwife"

    /**
     * Returns the captured payload (the thing the user asked us to remember)
     * if the utterance is a teach, or null if it isn't. Idempotent — the same
     * input always returns the same output.
     */
    fun detect(text: String): String? {
        val trimmed = text.trim()
        if (trimmed.length < 4) return null

        val lower = trimmed.lowercase()

        // Questions are never teach.
        if (lower.endsWith("?")) return null
        if (lower.startsWithAny(QUESTION_LEADS) &&
            !lower.leadEnd(DO_NOT_FORGET).let { it >= 0 }) {
            return null
        }

        if (CALL_ME.containsMatchIn(lower)) return trimmed.cleanCapture()

        // Commands are NEVER teach, even when a TEACH_LEADS phrase appears
        // later in the utterance.
        if (lower.startsWithAny(COMMAND_LEADS)) return null

        // Asking the assistant to recall something is not a teach.
        if (RECALL_ASK.containsMatchIn(lower)) return null

        // EXPLICIT teach leads: the payload is whatever follows the lead.
        for (lead in TEACH_LEADS) {
            val idx = lower.leadEnd(lead)
            if (idx >= 0) {
                val payload = trimmed.substring(idx).trim()
                    .stripJoiner()
                    .removePrefix("that ")
                    .removePrefix("that:")
                    .trim()
                return payload.cleanCapture()
            }
        }

        // Self-referential personal facts capture the whole utterance.
        if (selfFactMatch(lower)) return trimmed.cleanCapture()

        // Possessive copula statements capture the whole utterance.
        if (lower.startsWith("") && POSSESSIVE_COPULA.containsMatchIn(lower)) {
            return trimmed.cleanCapture()
        }

        // Descriptions of damage and transient states are not stored.
        if (DESCRIPTION_NEG.containsMatchIn(lower)) return null
        if (TRANSIENT_NEG.containsMatchIn(lower)) return null

        // A location statement only counts when it opens with THE / OUR /
        // THERE or says where someone lives.
        if (LOCATION_COPULA.containsMatchIn(lower) &&
            (lower.startsWith("the ") || lower.startsWith("our ") ||
                lower.startsWith("there's ") || lower.startsWith("there is ") ||
                IDENTITY_LIVES.containsMatchIn(lower))
        ) {
            return trimmed.cleanCapture()
        }

        // Naming statements, except "this is …" / "that is …" introductions.
        if (IDENTITY_CALLED.containsMatchIn(lower) &&
            !lower.startsWith("this is") && !lower.startsWith("that is")
        ) {
            return trimmed.cleanCapture()
        }

        return null
    }

    private fun String.startsWithAny(leads: List<String>): Boolean =
        leads.any { this == it || startsWith("$it ") }

    /**
     * If [lower] starts with [verb] followed by a space (or a joiner like
     * ":" / "," / "-"), return the index where the verb ends. Returns -1
     * if no match. A bare verb with nothing after is not a match.
     */
    private fun String.leadEnd(verb: String): Int {
        if (startsWith("$verb ")) return verb.length
        if (length > verb.length && startsWith(verb) &&
            this[verb.length] in charArrayOf(':', ',', '-')
        ) {
            return verb.length
        }
        return -1
    }

    /**
     * Strips leading joiners — colons, commas, whitespace and hyphens — of
     * the kind that follow a teach verb in speech ("note: call the dentist",
     * "note - call the dentist"), so the captured payload starts at the
     * meaningful word. A hyphen that starts a signed number ("keep in mind
     * -3 points") is part of the payload, so the sign survives verbatim.
     */
    private fun String.stripJoiner(): String {
        var i = 0
        while (i < length) {
            val c = this[i]
            val isHardJoin = c == ':' || c == ',' || c.isWhitespace()
            val isSoftJoin = !isHardJoin && c == '-' &&
                !startsSignedNumber(i) // not "-3", "-.5"
            when {
                isHardJoin -> i++
                isSoftJoin -> i++
                else -> break
            }
        }
        return substring(i)
    }

    /** True if the character after index [i] starts a number ("3" or ".5"). */
    private fun String.startsSignedNumber(i: Int): Boolean {
        val next = i + 1
        if (next >= length) return false
        if (this[next].isDigit()) return true
        return this[next] == '.' && i + 2 < length && this[i + 2].isDigit()
    }

    /** Trims trailing punctuation/whitespace; null if the result is too short or has no letter. */
    private fun String.cleanCapture(): String? {
        val clean = trim().trimEnd('.', ' ', ',')
        return clean.takeIf { it.length >= 3 && it.any { c -> c.isLetter() } }
    }

    /** True if [lower] matches one of the self-referential fact patterns. */
    private fun selfFactMatch(lower: String): Boolean =
        lower.contains(SELF_FACT_ALLERGY) ||
            SELF_FACT_DIET.containsMatchIn(lower) ||
            SELF_FACT_DIET_NEG.containsMatchIn(lower) ||
            SELF_FACT_JOB.containsMatchIn(lower) ||
            SELF_FACT_FAMILY.containsMatchIn(lower)

    // Explicit teach leads, checked in order; "note that" comes before the
    // bare "note" it starts with.
    private val TEACH_LEADS = listOf(
        "just so you know",
        "please remember",
        "please note",
        "just remember",
        "remember",
        "don't forget",
        "do not forget",
        "note that",
        "make a note",
        "keep in mind",
        "for the record",
        "",
        "note",
    )

    // Leads that open a question; such an utterance is not a teach unless it
    // opens with "do not forget".
    private val QUESTION_LEADS = listOf(
        "what", "what's", "whats",
        "where", "where's", "wheres", "who", "who's", "whos",
        "when", "why", "how", "which",
        "", "does", "did",
        "", "are", "was", "were", "can", "could", "would", "will",
        "should", "tell me", "remind me what",
    )

    private val COMMAND_LEADS = listOf(
        "play", "set a timer", "set timer", "remind me to", "remind me in",
        "show me", "open", "call", "text", "message",
        "stop", "pause", "turn on", "turn off",
        "search for", "look up", "google",
    )

    // "can/did/do you remember/recall/know …" — recall question, not a teach.
    private val RECALL_ASK = Regex(
        "\\b(do|did|can|could|will) you (remember|recall|know)\\b",
    )

    // "my X is …" — possessive statement ("my car's blue").
    private val POSSESSIVE_COPULA = Regex(
        "^my [\\w' ]+?( is | are | was |'s | is called | is named )",
    )

    private val LOCATION_COPULA = Regex(
        // Allow up to two qualifying modifiers between the copula and the
        // preposition so "is right in the kitchen", "are still just behind the
        // door", "'s always under the sink" all match. Each modifier is a
        // small single-word whitelist.
        "\\b(?:is|are|'s|sits|stays|kept|stored|lives|live)\\s+" +
            "(?:(?:right|just|way|still|now|always|usually|normally|the|a|an|my|our|your|its)\\s+){0,2}" +
            "(?:in|on|under|behind|beside|inside|at|near|by|next\\s+to)\\b",
    )
    private val IDENTITY_LIVES = Regex("\\b(lives|live|stays)\\b\\s+(in|at|on|near)\\b")
    private val IDENTITY_CALLED = Regex("\\b(is|are)\\s+(called|named)\\b")

    private val CALL_ME = Regex("^(?:please\\s+)?call me\\s+\\w")

    // Descriptions of damage or defects ("the ceiling has a leak").
    private val DESCRIPTION_NEG = Regex(
        "^the\\s+.*\\b(damage|crack|cracks|leak|leaks|leaking|stain|stains|peeling|mould|mold|rust|dent|dents|scratch|scratches|broken|damp)\\b",
    )

    // Transient framing: "the cat is sleeping in my bedroom" reads as what
    // the cat is doing right now, not where it belongs.
    private val TRANSIENT_NEG = Regex(
        "^(?:the|a|an|my|our|your)\\s+[\\w' ]+?\\b(?:is|are|'s)\\s+" +
            "(?:\\w+ing|parked|left|lying|sitting|standing|hanging|running|resting)\\b.*\\b(in|on|under|behind|beside|inside|at|near|by|next\\s+to|to)\\b",
    )

    private val SELF_FACT_ALLERGY = Regex("^i\\s*(?:'m|\\bam)\\s+(?:very\\s+|severely\\s+)?allergic\\s+to\\b|^i\\s+have\\s+an?\\s+[\\w' ]*allerg(?:y|ies)\\b")

    private val SELF_FACT_DIET = Regex(
        "^i\\s*(?:'m|\\bam)\\b\\s*(?:a\\s+|an\\s+)?\\b(vegetarian|vegan|pescatarian|pescetarian)\\b",
    )

    private val SELF_FACT_DIET_NEG = Regex(
        "^i\\s*(?:'m|\\bam|\\bdo\\s+not|\\bdon'?t|\\bnever|\\bcan'?t|\\bcannot|\\bwon'?t)\\b.*\\b(eat|drink|have)\\b.*\\b(meat|dairy|gluten|pork|beef|fish|alcohol|nuts|peanuts|shellfish|lactose|sugar)\\b",
    )

    private val SELF_FACT_JOB = Regex(
        "^i\\s+work\\s+(?:at|for|as)\\b|^my\\s+job('s|\\s+is)\\b|^i\\s*(?:'m|\\bam)\\s+employed\\s+(?:as|at|by)\\b|" + "^i\\s*(?:'m|\\bam)\\s+an?\\s+(?:$OCCUPATIONS)\\b",
    )

    private val SELF_FACT_FAMILY = Regex(
        "^i\\s*(?:'ve|\\bhave|'m|\\bam)\\b.*\\b(kid|kids|child|children|son|sons|daughter|daughters|wife|husband|partner|dad|mum|mom|father|mother)\\b",
    )
}
