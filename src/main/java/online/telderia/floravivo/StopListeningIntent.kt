/*
 * Decides whether a recognised utterance asks to stop listening. Each check first normalises the
 * text, then tests it against exact phrases and anchored regexes built from fragments: an optional
 * prefix of fillers, a name, a closing remark and polite requests; the stop verb; then an ending
 * of qualifiers and at most one context clause. Because every pattern is anchored, a word outside
 * these fragments rejects the phrase, so "do not stop for now" fails.
 */
package online.telderia.floravivo

import java.util.Locale

object StopListeningIntent {
    /**
     * Accepts an exact phrase or a full match of either pattern; "please stop" passes through
     * STOP, with "please " consumed by SOFTENERS.
     */
    fun matches(said: String): Boolean = normalized(said).let { command ->
        command in EXACT || LISTENING.matches(command) || STOP.matches(command)
    }

    /**
     * Skips the exact set and bare "stop", so "stop" or "goodbye" alone returns false, while "stop
     * for now" still passes through QUALIFIED_STOP.
     */
    fun matchesPartial(said: String): Boolean = normalized(said).let { command ->
        LISTENING.matches(command) || QUALIFIED_STOP.matches(command)
    }

    private fun normalized(said: String): String =
        said.lowercase(Locale.US).replace('’', '\'').replace(Regex("[.,!?;:]"), " ").trim().replace(Regex("\\s+"), " ")

    /**
     * Compared after normalisation, so entries must be lowercase and single-spaced, with no
     * punctuation except apostrophes.
     */
    private val EXACT = setOf(
        "stop", "stop listening", "stop listening now", "please stop listening",
        "stop listening please", "stop the chat", "that's enough", "thats enough",
        "end chat", "goodbye", "bye", "stop chatting"
    )

    /**
     * Each filler word carries its own trailing whitespace, so the fragment can sit directly
     * before the next piece.
     */
    private const val ACKNOWLEDGEMENTS =
        "(?:(?:okay|ok|cool|right|alright|thanks|thank\\s+you|uh|um|well|yes|yeah|listen)\\s+)*"
    /**
     * Matches forms like "i'm done talking now" or "that's all for now"; PREFIX uses it before the
     * command and CONTEXT uses it after.
     */
    private const val CLOSING = "(?:i(?:'m|\\s+am)\\s+(?:done|finished)(?:\\s+talking)?(?:\\s+now)?|that(?:'s|\\s+is)\\s+(?:all|enough)(?:\\s+for\\s+now)?)"
    private const val SOFTENERS = "(?:(?:please|just|fucking)\\s+)*"
    /**
     * ENDING allows any number of these qualifiers, while QUALIFIED_STOP requires one directly
     * after "stop".
     */
    private const val SUFFIX = "(?:now|please|flora|jexi|thanks|thank\\s+you|for\\s+(?:now|the\\s+moment|a\\s+(?:bit|while|minute|moment|second)))"
    /**
     * An ending may contain at most one of these clauses, and only after the command.
     */
    private const val CONTEXT = "(?:" +
        "$CLOSING" +
        "|(?:because\\s+)?i(?:'m|\\s+am)\\s+(?:speaking|talking)\\s+to\\s+someone\\s+else" +
        "|i\\s+was\\s+talking\\s+to\\s+the\\s+cat" +
        "|and\\s+leave\\s+me\\s+alone" +
        ")"
    /**
     * For "okay flora i need you to stop listening", "okay " is a filler, "flora " the name and "i
     * need you to " the optional request.
     */
    private const val PREFIX = "$ACKNOWLEDGEMENTS" +
        "(?:(?:hey\\s+)?(?:flora|jexi)\\s+)?" +
        ACKNOWLEDGEMENTS +
        "(?:$CLOSING\\s+(?:so\\s+)?)?" +
        SOFTENERS +
        "(?:(?:(?:can|could|would|will)\\s+you|you\\s+(?:can|may)|i\\s+(?:need|want)\\s+you\\s+to)\\s+)?" +
        SOFTENERS
    /**
     * Each piece begins with whitespace, so the ending attaches straight after "stop" or
     * "listening".
     */
    private const val ENDING = "(?:\\s+$SUFFIX)*(?:\\s+$CONTEXT)?(?:\\s+$SUFFIX)*"
    private const val LISTENING_COMMAND = "$PREFIX" +
        "stop\\s+(?:fucking\\s+)?listening(?:\\s+to\\s+me)?$ENDING"
    /**
     * The command may repeat, as in "stop listening stop listening now".
     */
    private val LISTENING = Regex("^(?:$LISTENING_COMMAND)(?:\\s+$LISTENING_COMMAND)*$")
    private val QUALIFIED_STOP = Regex(
        "^$PREFIX" +
            "stop\\s+$SUFFIX" +
            "$ENDING$"
    )
    /**
     * "stop the car" fails because "the car" is neither a qualifier nor a context clause.
     */
    private val STOP = Regex("^$PREFIX" + "stop$ENDING$")

    /** Phrases that should and should not be taken as a stop command. */
    val controlPhrases = listOf(
        "stop listening", "stop listening now", "please stop listening", "stop listening please",
        "flora stop listening", "jexi stop listening", "can you stop listening",
        "you can stop listening", "okay stop listening", "okay you can stop listening",
        "cool you can stop listening", "cool uh you can stop listening",
        "okay thank you you can stop listening", "could you please stop listening",
        "stop fucking listening", "fucking stop listening", "stop listening to me",
        "stop listening for now", "i need you to stop listening",
        "can you just stop listening for a minute",
        "i'm done talking you can stop listening", "stop listening for now i'm done talking",
        "okay flora i need you to stop listening now because i'm speaking to someone else",
        "stop listening i was talking to the cat",
        "i'm finished now you can stop listening",
        "can you just stop listening for a minute please",
        "thanks that's all stop listening",
        "please stop listening to me for a while thank you",
        "flora stop listening and leave me alone for now",
        "i'm done talking so please stop listening now",
        "stop now", "stop for now", "please stop for now", "stop for now please",
        "listen stop listening", "listen please stop listening",
        "listen flora stop listening", "flora please stop for now",
        "can you stop for a minute please", "please stop", "do not stop for now",
        "stop for now at the shop", "stop now if there is traffic",
        "why should i stop for now", "she said stop for now",
        "do not stop listening for now", "i need you to not stop listening",
        "stop listening for cars", "stop listening to music",
        "tell me how to stop listening", "she said stop listening",
        "can you explain how to stop listening for now",
        "stop listening if i look away", "stop listening is the command i tried",
        "i don't need you to stop listening", "never stop listening",
        "stop listening for now but don't actually stop",
        "the phrase stop listening means something",
        "if i ask you to stop listening what happens",
        "what happens if i say stop listening", "explain what stop listening means",
        "i don't want you to stop listening",
        "flora don't stop listening to me for now",
        "do not stop listening", "don't stop listening",
        "stop at the shop", "stop the car", "[unk]"
    )
}
