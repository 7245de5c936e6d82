package online.telderia.floravivo.capabilities

import android.Manifest
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CapabilityInventoryTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun listsEachCapabilityWithStateAndSetup() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val rows = AndroidCapabilityInventory.read(app, AppAccessObservations(microphoneReady = true, handsConnected = false))
            .associateBy { it.id }
        assertEquals(CapabilityId.entries.toSet(), rows.keys)
        assertEquals("Camera", rows.getValue(CapabilityId.CAMERA).title)
        assertEquals(AccessState.PERMISSION_NEEDED, rows.getValue(CapabilityId.CAMERA).state)
        assertEquals(CapabilitySetup.RuntimePermissions(listOf(Manifest.permission.CAMERA)), rows.getValue(CapabilityId.CAMERA).setup)
        assertEquals(AccessState.AVAILABLE, rows.getValue(CapabilityId.MICROPHONE).state)
        // Hands are switched off in accessibility settings: setup goes there.
        assertEquals(AccessState.USER_DISABLED, rows.getValue(CapabilityId.HANDS).state)
        assertEquals(CapabilitySetup.SystemSettings(CapabilitySetup.Destination.ACCESSIBILITY), rows.getValue(CapabilityId.HANDS).setup)
        // A module this build lacks is reported as such, with no setup action.
        assertEquals(AccessState.BUILD_NOT_INCLUDED, rows.getValue(CapabilityId.NFC).state)
        assertEquals(true, rows.getValue(CapabilityId.NFC).setup is CapabilitySetup.Unavailable)
        assertEquals(false, rows.getValue(CapabilityId.NFC).canAttempt)
    }
}
