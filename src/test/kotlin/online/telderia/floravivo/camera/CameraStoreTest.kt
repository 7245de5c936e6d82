/*
 * Checks CameraStore's refusals: a file URL is INVALID, the name Cameras is BAD_NAME, and a store
 * built with a null context will not add. After all of these, the list stays empty.
 */
package online.telderia.floravivo.camera

import online.telderia.floravivo.face.FakeAndroidKeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CameraStoreTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun badNamesAndUrlsAreRefused() {
        FakeAndroidKeyStore.install()
        val store = CameraStore(app)
        assertEquals(CameraStore.AddResult.INVALID, store.addChecked("Shed", "file:///etc/passwd"))
        assertEquals(CameraStore.AddResult.BAD_NAME, store.addChecked("Cameras", "http://127.0.0.1/x.jpg"))
        assertFalse(CameraStore(null).add("Shed", "http://127.0.0.1/x.jpg"))
        assertTrue(store.list().isEmpty())
    }
}
