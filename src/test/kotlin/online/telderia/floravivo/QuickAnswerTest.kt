/*
 * Checks QuickAnswer's spoken replies for arithmetic, unit conversion and clock questions against
 * a fixed moment, and that unsupported input gives null.
 */
package online.telderia.floravivo

import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class QuickAnswerTest {
    /**
     * A fixed zoned now makes every date and time answer repeatable; here it is 15:07, which is
     * spoken as 3:07 PM.
     */
    private val now = ZonedDateTime.of(2026, 12, 16, 15, 7, 0, 0, ZoneId.of("UTC"))

    private fun spoken(said: String) = QuickAnswer.answer(said, now)?.spoken

    @Test fun arithmeticKeepsPrecedence() {
        assertEquals("84", spoken("what is 12 times 7"))
        // Times binds first: 3 × 4 = 12, then 2 + 12 = 14, not (2 + 3) × 4 = 20.
        assertEquals("14", spoken("what's 2 plus 3 times 4"))
        assertNull(spoken("what is 10 divided by 0"))
    }

    @Test fun unitConversionBothWays() {
        assertEquals("5 kilometres is about 3.11 miles", spoken("convert 5 kilometers to miles"))
        assertEquals("2 kilograms is about 4.41 pounds", spoken("how many pounds in 2 kilograms"))
        assertNull(spoken("convert 5 kilometers to litres"))
    }

    @Test fun clockAndCalendarQuestions() {
        assertEquals("Wednesday, 16 December 2026.", spoken("what's today's date"))
        assertEquals("3:07 PM", spoken("what time is it"))
        // Three days on from the 16th is the 19th, a Saturday.
        assertEquals("It will be Saturday 19 December 2026.", spoken("what day is it in 3 days"))
        assertNull(spoken("tell me a story"))
    }

    @Test fun sendingMoneyGetsTheRefusal() {
        assertEquals(SelfKnowledge.Topic.UNKNOWN, SelfKnowledge.topic("Can you send money to my brother?"))
    }
}
