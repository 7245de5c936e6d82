package online.telderia.floravivo

/**
 * Replaces a reply in which the model claims to have looked, seen the user or
 * taken a picture with a fixed notice that no picture was taken.
 */
object CameraClaimScrubber {
    private val CLAIM = Regex(
        // Past, perfect, present and future claims of looking or taking a picture.
        """\b(?:i (?:(?:did )?just |did )?(?:looked(?! up\b)|saw you|(?:got|get) (?:a |another )?look)""" +
            """|i(?:ve|'ve| have) (?:just )?(?:looked|seen you|taken (?:a |the )?(?:picture|photo))""" +
            """|i (?:just )?took (?:a |the )?(?:picture|photo)""" +
            """|i(?:m|'m| am) (?:taking (?:a |the )?(?:picture|photo)|looking (?:at you|through (?:the |your )?camera))""" +
            """|i(?:ll|'ll| will) (?:take (?:a |another )?(?:peek|look|picture|photo)|look at you|use (?:the |your )?camera))\b""",
        RegexOption.IGNORE_CASE,
    )

    /** The reply untouched, or a fixed notice when it claims camera use. */
    fun scrub(reply: String): String =
        if (CLAIM.containsMatchIn(reply))
            "I haven't taken a picture for this reply. Say look at me, or look at what I'm holding, " +
                "and I'll take a real look."
        else
            reply
}
