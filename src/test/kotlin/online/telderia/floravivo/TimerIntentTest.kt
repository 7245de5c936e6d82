/*
 * Checks that TimerIntent.parse turns spoken timer and reminder phrases into a Request with a
 * kind, a length in milliseconds and optional text. It returns null for lengths outside its
 * accepted range and for phrases with extra words in them.
 */
package online.telderia.floravivo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TimerIntentTest {
    @Test fun timerAndReminderForms() {
        assertEquals(TimerIntent.Request(TimerIntent.Kind.TIMER, 300_000L), TimerIntent.parse("set a timer for five minutes"))
        assertEquals(
            TimerIntent.Request(TimerIntent.Kind.REMINDER, 3_600_000L, "call Sam"),
            TimerIntent.parse("remind me in an hour to call Sam"),
        )
        // When the task comes before the duration, the whole tail, duration included, is kept as
        // the reminder text; 1 h 30 min is 5 400 000 ms.
        assertEquals(
            TimerIntent.Request(TimerIntent.Kind.REMINDER, 5_400_000L, "stretch in 1 hour and 30 minutes"),
            TimerIntent.parse("remind me to stretch in 1 hour and 30 minutes"),
        )
    }

    @Test fun outOfRangeOrStrayWordsRefused() {
        assertNull(TimerIntent.parse("set a timer for 2 seconds"))
        assertNull(TimerIntent.parse("set a timer for 25 hours"))
        assertNull(TimerIntent.parse("set a timer for five purple minutes"))
    }
}
