/*
 * Checks PowerMode's per-mode behaviour through its public values: vision intervals in
 * milliseconds for given flag sets, whether a scene pass is allowed, passive senses with
 * background listening, mic access, and reading a stored name back.
 */
package online.telderia.floravivo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PowerModeTest {
    @Test fun eachModeChangesWhatRuns() {
        // Plugged in, someone present, no look or hand held.
        val cadence = PowerMode.entries.associateWith { it.visionInterval(true, false, false, false) }
        assertEquals(150L, cadence[PowerMode.FULL])
        assertEquals(700L, cadence[PowerMode.MEDIUM]) // the charging cadence is FULL's alone
        assertTrue(PowerMode.FULL.sceneAllowed(charging = true))
        assertFalse(PowerMode.FULL.sceneAllowed(charging = false))
        assertFalse(PowerMode.MEDIUM.sceneAllowed(charging = true))
        // In declaration order of the four entries, the first two keep both passive senses and
        // background listening, and the last two lack at least one of them.
        assertEquals(
            listOf(true, true, false, false),
            PowerMode.entries.map { it.passiveSenses && it.backgroundListening },
        )
        assertFalse(PowerMode.OFF.allowsMic("tap"))
        assertTrue(PowerMode.MEDIUM.allowsMic("tap"))
    }

    @Test fun absenceSlowsAndALookOrHandSpeedsUp() {
        assertEquals(2_000L, PowerMode.MEDIUM.visionInterval(true, true, false, false))
        assertEquals(1_000L, PowerMode.FULL.visionInterval(true, true, false, false))
        assertEquals(150L, PowerMode.MEDIUM.visionInterval(false, true, false, true))
        assertEquals(5_000L, PerceptionCadence.sceneInterval(absent = true, lookFast = false, gestureFast = false))
        assertEquals(1_000L, PerceptionCadence.sceneInterval(absent = true, lookFast = true, gestureFast = false))
        // An unknown stored name falls back to FULL, while an exact entry name is read as that
        // entry.
        assertEquals(PowerMode.FULL, PowerMode.fromStored("bogus"))
        assertEquals(PowerMode.LOW, PowerMode.fromStored("LOW"))
    }
}
