package online.telderia.floravivo

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app from its start: MainActivity's own message box and setup sheet. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun typedQuestionIsAnsweredOnScreen() {
        val flora = FloraDriver.launch()
        flora.send("what is 12 times 7")
        assertEquals("what is 12 times 7", flora.ui.value.userLine)
        assertEquals("84", flora.ui.value.floraLine)
    }

    @Test fun setupPageOpensAndItsFirstControlWorks() {
        val flora = FloraDriver.launch()
        flora.setup("RUNNING")
        flora.tap("Medium")
        assertEquals(PowerMode.MEDIUM, flora.ui.value.powerMode)
    }
}
