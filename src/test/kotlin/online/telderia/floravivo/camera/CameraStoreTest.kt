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

    @Test fun savedCamerasAddedShownListedRemoved() {
        FakeAndroidKeyStore.install()
        val store = CameraStore(app)
        assertEquals(CameraStore.AddResult.SAVED, store.addChecked("Garage Camera", "http://127.0.0.1:8080/garage.jpg"))
        assertEquals(CameraStore.AddResult.SAVED, store.addChecked("Front Door", "http://127.0.0.1:8080/door.jpg"))
        // Re-adding under another spelling replaces the entry.
        assertEquals(CameraStore.AddResult.SAVED, store.addChecked("garage", "http://127.0.0.1:8080/garage2.jpg"))
        val request = CameraIntent.parse("Show me the garage camera")!!
        assertEquals(CameraIntent.Request("garage", listAll = false), request)
        assertEquals(Camera("garage", "http://127.0.0.1:8080/garage2.jpg"), Cameras.match(request.name, CameraStore(app).list()))
        assertTrue(CameraIntent.parse("what cameras do I have")!!.listAll)
        assertEquals(listOf("Front Door", "garage"), store.list().map { it.name })
        assertTrue(store.remove("garage"))
        assertEquals(listOf("Front Door"), store.list().map { it.name })
    }

    @Test fun badNamesAndUrlsAreRefused() {
        FakeAndroidKeyStore.install()
        val store = CameraStore(app)
        assertEquals(CameraStore.AddResult.INVALID, store.addChecked("Shed", "file:///etc/passwd"))
        assertEquals(CameraStore.AddResult.BAD_NAME, store.addChecked("Cameras", "http://127.0.0.1/x.jpg"))
        assertFalse(CameraStore(null).add("Shed", "http://127.0.0.1/x.jpg"))
        assertTrue(store.list().isEmpty())
    }
}
