package online.telderia.floravivo.memory

private const val AUX = "is|are|was|were|am|do|does|did|can|could|will|would|should|shall|has|have|had"
private const val SUBJECT = "i|you|he|she|it|we|they|there|this|that|these|those|the|a|an|my|your|his|her|our|their|\\d+|zero|one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve|twenty|hundred"

private val SENTENCE_BOUNDARY = Regex("(?<=[.!?])\\s+")

private val ABBREVIATIONS = setOf(
    "", "", "", "", "", "",
    "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "", "", "", "",
)

private val DOTTED_ABBREVIATION = Regex("")

// Where a run of speech turns into a question: a WH-word with an auxiliary
// and a subject, or an opener such as "can you", "shall we", "tell me".
private val QUESTION_START = Regex(
    "\\s+(?:(?:what|where|when|why|how)(?:['\u2019]s|\\s+(?:$AUX))\\s+(?:$SUBJECT)\\b" +
        "|(?:what|how)\\s+[a-z]+\\s+(?:$AUX)\\s+(?:$SUBJECT)\\b" +
        "|(?:can|could|would|will|do|did|are|have)\\s+you\\s+\\S" +
        "|shall\\s+we\\s+\\S|should\\s+i\\s+\\S|tell\\s+me\\s+\\S)",
    RegexOption.IGNORE_CASE,
)

/**
 * True if the dot at [dot] closes an abbreviation rather than a sentence;
 * [next] is the index of the first character after the boundary.
 */
fun endsAbbreviation(text: String, dot: Int, next: Int): Boolean {
    var start = dot
    while (start > 0 && !text[start - 1].isWhitespace()) start--
    val word = text.substring(start, dot).trimStart { !it.isLetterOrDigit() }
    if (word.isEmpty()) return false
    val following = text.getOrNull(next)
    val lower = word.lowercase()
    if (lower in ABBREVIATIONS) return true
    if (DOTTED_ABBREVIATION.matches(word)) return true
    if (lower == "") return following != null && (following.isLowerCase() || following.isDigit())
    if (lower == "") return following != null && following.isDigit()
    // A single capital initial followed by another capital ("J. Smith").
    return word.length == 1 && word[0].isUpperCase() && following != null && following.isUpperCase()
}

/** Splits [text] at sentence boundaries, skipping dots that close an abbreviation. */
fun splitSentences(text: String): List<String> {
    val out = ArrayList<String>()
    var start = 0
    for (match in SENTENCE_BOUNDARY.findAll(text)) {
        val dot = match.range.first - 1
        if (text[dot] == '.' && endsAbbreviation(text, dot, match.range.last + 1)) continue
        out.add(text.substring(start, match.range.first))
        start = match.range.last + 1
    }
    out.add(text.substring(start))
    return out
}

/**
 * Runs the detector sentence by sentence and returns the first capture;
 * failing that, retries the whole text with a trailing question cut off.
 */
fun TeachDetector.detectInUtterance(text: String): String? {
    val sentences = splitSentences(text)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    return sentences
            .firstNotNullOfOrNull(TeachDetector::detect)
            ?.let(::trimTrailingQuestion)
            ?: text.trim()
                    .let(::trimTrailingQuestion)
                    .takeIf { it != text.trim() }
                    ?.let(TeachDetector::detect)
                    ?.let(::trimTrailingQuestion)
}

/**
 * Cuts a question that runs on from a statement ("... what size do I
 * wear"). The head before the question is kept only when it has at least
 * three words and doesn't end on a word that leaves it unfinished;
 * otherwise [s] is returned unchanged.
 */
fun trimTrailingQuestion(s: String): String {
    val match = QUESTION_START.find(s) ?: return s
    val head = s.substring(0, match.range.first).trim().trimEnd(*charArrayOf())
    val words = head.split(*charArrayOf()).filter { it.isNotBlank() }
    return head.takeIf { words.size >= 3 && words.last().lowercase().replace('’', '\'').trimEnd(*charArrayOf()) !in DANGLING }
            ?: s
}

// Words that leave a clause unfinished when it ends on them.
private val DANGLING = setOf(
    "the", "", "", "this", "that", "these", "those",
    "", "your", "his", "her", "its", "our", "their",
    "some", "any", "", "every", "each",
    "", "", "",
    "under", "behind", "beside", "near", "", "with", "from", "for",
    "into", "onto", "over", "", "",
    "about", "after", "before", "between", "through", "without", "against",
    "out", "and", "", "but", "because", "", "", "than", "",
    "while", "although", "though", "unless", "until", "whether",
    "", "are", "was", "were", "", "", "been", "being",
    "", "does", "did", "has", "have", "had",
    "can", "could", "will", "would", "should", "shall",
    "may", "might", "must", "not", "never",
    "", "doesn't", "didn't", "", "can't", "cannot", "couldn't",
    "wouldn't", "shouldn't", "", "aren't", "wasn't", "weren't",
    "who", "whom", "whose", "which", "what", "where", "when", "why", "how",
    // verbs that report, ask or wonder about something still to follow
    "", "asks", "asked", "wonder", "wonders", "wondered", "", "knows", "",
    "say", "says", "said", "tell", "tells", "told", "explain", "explains",
    "explained", "forget", "forgets", "forgot", "remember", "remembers",
    "remembered", "understand", "understands", "understood",
    "see", "sees", "", "find", "finds", "found",
    "check", "checks", "checked", "decide", "decides", "decided",
    "learn", "learns", "learned", "learnt",
)
