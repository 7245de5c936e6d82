package online.telderia.floravivo.hands

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.provider.Settings
import android.view.accessibility.AccessibilityNodeInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class PhoneControlJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun node(label: String? = null, clickable: Boolean = false, vararg children: AccessibilityNodeInfo) =
        AccessibilityNodeInfo.obtain().apply {
            text = label
            isClickable = clickable
            packageName = "com.example.chat"
            children.forEach { shadowOf(this).addChild(it) }
        }

    @Test fun opensTheCameraApp() {
        val pm = shadowOf(app.packageManager)
        val camera = ComponentName("com.example.camera", "com.example.camera.Main")
        pm.addActivityIfNotPresent(camera).nonLocalizedLabel = "Camera"
        pm.addIntentFilterForActivity(camera, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val cmd = PhoneIntent.parse("open the camera app") as PhoneIntent.Command.OpenApp
        val match = HandsMatch.bestApp(cmd.name, PhoneActions.installedApps(app))
        assertEquals("com.example.camera", match?.pkg)
        assertTrue(PhoneActions.openApp(app, match!!.pkg))
        assertEquals(camera, shadowOf(app).nextStartedActivity.component)
    }

    @Test fun turnsOnTheTorch() {
        val back = ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            shadowOf(it).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        }
        val manager = app.getSystemService(CameraManager::class.java)
        shadowOf(manager).addCamera("0", back)
        val cmd = PhoneIntent.parse("turn on the torch") as PhoneIntent.Command.Torch
        assertEquals("on", PhoneActions.torch(app, cmd.on))
        assertTrue(shadowOf(manager).getTorchMode("0"))
    }

    @Test fun tapGoesThroughTheSafetyGate() {
        val hands = Robolectric.setupService(FloraHands::class.java)
        val ok = node("OK", clickable = true)
        val sendRow = node(null, true, node("Send money"))
        shadowOf(hands).setRootInActiveWindow(node(null, false, ok, sendRow))

        val tap = PhoneIntent.parse("tap ok") as PhoneIntent.Command.Tap
        val safe = hands.inspectControl(tap.target)!!
        assertFalse(safe.needsConfirmation)
        assertEquals("OK", hands.tap(tap.target, safe.label!!))
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(ok).performedActions)

        // A risky control is never pressed directly; it is held for a spoken yes instead.
        val risky = hands.inspectControl("send money")!!
        assertTrue(risky.needsConfirmation)
        assertEquals(PhoneIntent.TapVerdict.RISKY, risky.verdict)
        assertNull(hands.tap("send money", risky.label!!))
        assertTrue(shadowOf(sendRow).performedActions.isEmpty())
        assertNotNull(hands.captureTapConfirmation("send money", risky.label!!))
        assertNull(hands.inspectControl("cancel"))
    }

    @Test fun keysAndScreenReading() {
        val hands = Robolectric.setupService(FloraHands::class.java)
        assertTrue(hands.global(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN))
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN), shadowOf(hands).globalActionsPerformed)
        val secret = node("hunter2").apply { isPassword = true }
        shadowOf(hands).setRootInActiveWindow(node(null, false, node("Inbox"), node("Call  me\nat 0123 456 789"), secret))
        assertEquals("Inbox. Call me at 0123 456 789" to "com.example.chat", hands.readScreen())
    }

    @Test fun consentComesBeforeSettings() {
        ServiceAccess.disclosureRequired = { true }
        try {
            assertEquals(ServiceAccess.Outcome.DISCLOSURE_SHOWN, ServiceAccess.request(app, ServiceKind.HANDS))
            assertNull(shadowOf(app).nextStartedActivity)
            ServiceAccess.notNow(app, ServiceKind.HANDS)
            assertNull(shadowOf(app).nextStartedActivity)
            assertEquals("declined", ServiceAccess.lastChoice(app, ServiceKind.HANDS)?.first)

            ServiceAccess.request(app, ServiceKind.HANDS)
            assertTrue(ServiceAccess.allow(app, ServiceKind.HANDS))
            assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
            assertFalse(ServiceAccess.allow(app, ServiceKind.HANDS))
        } finally {
            ServiceAccess.disclosureRequired = { false }
        }
    }

    @Test fun enabledOnlyWhenListedInSettings() {
        assertFalse(FloraHands.enabledInSettings(app))
        Settings.Secure.putString(
            app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "other.app/.Service:" + ComponentName(app, FloraHands::class.java).flattenToString(),
        )
        assertTrue(FloraHands.enabledInSettings(app))
    }
}
