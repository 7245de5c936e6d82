/*
 * Checks that a mood tag is stripped from plain speech (with the double space collapsed), parsed
 * in any case mid-sentence, and kept as a bracketed word in the eleven_v3 prompt.
 */
package online.telderia.floravivo

import org.junit.Assert.assertEquals
import org.junit.Test

class SpokenReplyTextTest {
    @Test fun moodTagLeavesTheReplyWordsWhole() {
        val prepared = ExpressiveSpeech.prepare("[mood: happy] Hello  there.", "phone")
        assertEquals("Hello there.", prepared.plain)
        assertEquals(MoodTags.Parsed("Sure, one moment.", Mood.THINKING), MoodTags.parse("Sure, [MOOD:thinking] one moment."))
        assertEquals("[happy] Hello there.", ExpressiveSpeech.prepare("[mood:happy] Hello there.", "eleven_v3").prompt)
    }
}
