/*
 * Turns a line into display text and speech input: caption strips every tag, while prepare splits
 * the text into whisper and normal segments, cleans each one and joins them into plain text. Only
 * the two named expressive models also get a cue-marked prompt, where cues mark each switch into
 * and out of whispering.
 */
package online.telderia.floravivo

/**
 * Turns one spoken line into plain text and, for expressive models, a prompt with
 * inline tone cues. `[whisper]` markers are kept for whisper segmentation; other
 * supplied tone tags are removed. At most 16 cues are inserted.
 */
object ExpressiveSpeech {
    private val suppliedTags = Regex(
        "\\[(?:whispers?|whispering|shouts?|shouting|laughs?|laughing|sighs?|excited|curious|thoughtful|sad|happy|angry|calm|neutral|warmly|normal tone)\\]",
        RegexOption.IGNORE_CASE,
    )

    data class Prepared(
        val plain: String,
        val prompt: String,
        val segments: List<WhisperText.Segment>,
    )

    fun caption(text: String): String {
        return WhisperText.strip(MoodTags.strip(suppliedTags.replace(text, " ")))
    }

    fun prepare(text: String, model: String, mood: Mood? = null): Prepared {
        val parsed = MoodTags.parse(text)
        // Removed tags become a space so the words on either side stay apart.
        val captionText = suppliedTags.replace(parsed.text) { match ->
            if (match.value.equals("[whisper]", ignoreCase = true)) match.value else " "
        }
        val segments = WhisperText.segments(captionText)
            .map { it.copy(text = SpeechText.strip(it.text)) }
            .filter { it.text.isNotBlank() }
        val plain = segments.joinToString(" ") { it.text }
        // Other models get the plain text as their prompt too.
        if (model !in setOf("eleven_v3", "eleven_v4")) {
            return Prepared(plain, plain, segments)
        }

        // A mood passed in takes priority over one parsed from the text.
        val detected = mood ?: parsed.mood
        val opening = when (detected) {
            Mood.HAPPY -> "[happy]"
            Mood.THINKING -> "[thoughtful]"
            else -> null
        }
        var cues = 0
        var previousWasWhisper = false
        // With HAPPY and segments normal, whisper, normal, this yields "[happy] a [whispering] b
        // [happy] c"; with no mood, the first cue is skipped and "[normal tone]" marks the return.
        val spoken = segments.map { segment ->
            val cue = when {
                cues >= 16 -> null
                segment.whisper && !previousWasWhisper -> "[whispering]"
                !segment.whisper && previousWasWhisper -> opening ?: "[normal tone]"
                cues == 0 -> opening
                else -> null
            }
            if (cue != null) cues += 1
            previousWasWhisper = segment.whisper
            listOfNotNull(cue, segment.text).joinToString(" ")
        }.joinToString(" ")
        return Prepared(plain, spoken, segments)
    }
}
