/*
 * Checks phone control lines typed into MainActivity and the replies they leave in
 * ui.value.floraLine. Robolectric shadows supply the package manager, the camera service and the
 * accessibility window tree. withHands creates the FloraHands service and calls its
 * onServiceConnected by reflection before the test body runs, then destroys it in finally. Taps
 * are checked through the shadow nodes' performedActions and global actions through the service
 * shadow. A risky control is asked about first and pressed only after a typed "yes".
 */
package online.telderia.floravivo.hands

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.view.accessibility.AccessibilityNodeInfo
import online.telderia.floravivo.FloraDriver
import online.telderia.floravivo.home
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/** Phone control from the app's start: each line is typed into MainActivity's message box. */
@RunWith(RobolectricTestRunner::class)
class MainActivityPhoneControlTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds one accessibility node with the given text and clickability under a fixed package,
     * and attaches the children in the order given. The read-screen test's expected reply follows
     * that order.
     */
    private fun node(label: String? = null, clickable: Boolean = false, vararg children: AccessibilityNodeInfo) =
        AccessibilityNodeInfo.obtain().apply {
            text = label
            isClickable = clickable
            packageName = "com.example.chat"
            children.forEach { shadowOf(this).addChild(it) }
        }

    /** Flora hands switched on: Android creates the service and connects it, which makes it the live instance. */
    private fun withHands(block: (FloraHands) -> Unit) {
        val service = Robolectric.buildService(FloraHands::class.java).create()
        // ServiceController.create() only runs onCreate, so onServiceConnected is invoked here as
        // Android would after binding. getDeclaredMethod finds it only because FloraHands declares
        // its own override.
        FloraHands::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service.get())
        try {
            block(service.get())
        } finally {
            // Runs in finally, so a failed assertion still destroys the service before the next
            // test builds another.
            service.destroy()
        }
    }

    @Test fun opensTheCameraApp() {
        val pm = shadowOf(app.packageManager)
        val camera = ComponentName("com.example.camera", "com.example.camera.Main")
        // Registers an activity labelled "Camera". The MAIN/LAUNCHER filter added next makes it a
        // launcher entry, which the open request resolves by its label.
        pm.addActivityIfNotPresent(camera).nonLocalizedLabel = "Camera"
        pm.addIntentFilterForActivity(camera, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val flora = FloraDriver.launch()
        flora.send("open the camera app")
        assertEquals("Opening Camera.", flora.ui.value.floraLine)
        // nextStartedActivity takes the intent Flora started, and its component must be the
        // registered launcher activity.
        assertEquals(camera, shadowOf(app).nextStartedActivity.component)
    }

    @Test fun turnsOnTheTorch() {
        // Gives the characteristics a flash and a back-facing lens. They are registered as camera
        // "0", whose torch mode is checked after the request.
        val back = ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            shadowOf(it).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        }
        val manager = app.getSystemService(CameraManager::class.java)
        shadowOf(manager).addCamera("0", back)
        val flora = FloraDriver.launch()
        flora.send("turn on the torch")
        assertEquals("Torch is on.", flora.ui.value.floraLine)
        assertTrue(shadowOf(manager).getTorchMode("0"))
    }

    @Test fun tapGoesThroughTheSafetyGate() = withHands { hands ->
        val ok = node("OK", clickable = true)
        // The row is clickable but its text sits only in a non-clickable child. The label is
        // therefore matched through the child while the click lands on the row, as the assertions
        // on sendRow show.
        val sendRow = node(null, true, node("Send money"))
        shadowOf(hands).setRootInActiveWindow(node(null, false, ok, sendRow))
        val flora = FloraDriver.launch()

        flora.send("tap ok")
        assertEquals("Done.", flora.ui.value.floraLine)
        // Exactly one ACTION_CLICK reaches the OK node, and no other action.
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(ok).performedActions)

        // A risky control is never pressed directly; it is held for a spoken yes instead.
        flora.send("tap send money")
        assertEquals("That one says \"Send money\". Should I press it?", flora.ui.value.floraLine)
        // Nothing has been performed on the row while the question waits for an answer.
        assertTrue(shadowOf(sendRow).performedActions.isEmpty())
        flora.send("yes")
        assertEquals("Done.", flora.ui.value.floraLine)
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(sendRow).performedActions)
        flora.send("tap cancel")
        // A label absent from the tree yields this reply instead of a tap.
        assertEquals("I can't see \"cancel\" on the screen.", flora.ui.value.floraLine)
    }

    /** With the floating companion switched on (as from the start), her face shows once Flora leaves the screen, and a tap on it starts her turn. */
    @Test fun companionShowsOffScreenAndItsTapTalks() = withHands {
        // Microphone permission is granted up front so the tap can start a talk turn. The test
        // checks only the status that turn reaches.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val flora = FloraDriver.launch()
        assertTrue(flora.windows().none { it is CompanionFaceView })
        flora.home()
        // After home() moves Flora off screen, single() demands exactly one companion window, so
        // zero or two would fail here.
        assertEquals("Tap Talk", flora.windows().filterIsInstance<CompanionFaceView>().single().contentDescription)
        flora.tap("Tap Talk")
        assertEquals("Getting ready...", flora.ui.value.status)
    }

    @Test fun keysAndScreenReading() = withHands { hands ->
        val secret = node("hunter2").apply { isPassword = true }
        // The second label holds a double space, a newline and several digit groups. The expected
        // reply shows the whitespace collapsed to single spaces and the digit groups spoken as one
        // "a number".
        shadowOf(hands).setRootInActiveWindow(node(null, false, node("Inbox"), node("Call  me\nat 0123 456 789"), secret))
        val flora = FloraDriver.launch()

        // The screen's text is read out with its numbers spoken as "a number" and the password box left out.
        flora.send("read the screen")
        assertEquals("Inbox. Call me at a number", flora.ui.value.floraLine)
        flora.send("lock the screen")
        assertEquals("Locked.", flora.ui.value.floraLine)
        // globalActionsPerformed lists exactly the lock-screen global action and nothing else.
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN), shadowOf(hands).globalActionsPerformed)
    }
}
