package online.telderia.floravivo.face

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import online.telderia.floravivo.WorldVision
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FaceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun keystore() = FakeAndroidKeyStore.install()

    /** A unit vector leaning on axis [i] of 8, as the embedder's shots would be. */
    private fun shot(i: Int, lean: Float = 0.9f) =
        FaceEmbedder.l2normalise(FloatArray(8) { if (it == i) 1f else if (it == 0) lean else 0f })

    private fun frame(w: Int, h: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }

    @Test fun ownerEnrolmentCommitsProfileAndRecalibrates() {
        val r = FaceRecognizer(app)
        assertFalse(r.isEnrolled())
        // No face detector or embedder runs here: a captured frame yields no vector.
        val (vector, why) = runBlocking { r.captureEnrolment(frame(320, 240)) }
        assertNull(vector)
        assertTrue(why, why.startsWith("No face yet"))
        assertTrue(runBlocking { r.recognise(frame(320, 240)) } is FaceRecognizer.Result.NoFace)
        val version = r.profileVersion
        for (i in 1..3) assertTrue(r.commitOwnerShot(shot(i), version))
        assertTrue(r.isEnrolled())
        assertEquals(3, r.shotCount())
        // Shots agree at cos 0.45, so the threshold drops to the 0.55 floor and is kept across restarts.
        assertEquals(0.55f, r.threshold, 1e-4f)
        assertEquals(0.55f, FaceRecognizer(app).threshold, 1e-4f)
        assertTrue(r.matchesOwner(shot(2)))
        assertFalse(r.matchesOwner(shot(5, lean = 0f)))
        // A reset refuses a shot begun before it.
        r.clearEnrolment()
        assertFalse(r.isEnrolled())
        assertFalse(r.commitOwnerShot(shot(1), version))
        assertEquals(0.66f, r.threshold, 1e-4f)
        r.close()
    }

    @Test fun namedPersonEnrolledListedPromotedForgotten() {
        val r = FaceRecognizer(app)
        assertTrue(r.commitPersonShot("Ana", shot(1), trusted = false))
        assertTrue(r.commitPersonShot(" ana ", shot(2), trusted = false))
        val ana = r.allPeople().single()
        assertEquals("ana" to 2, ana.key to ana.shots.size)
        assertFalse(r.isTrustedPerson("Ana"))
        // "me" is the owner, never a named person.
        assertFalse(r.commitPersonShot("me", shot(3), trusted = true))
        assertTrue(r.promoteToTrusted("Ana", listOf(shot(4))))
        assertTrue(r.isTrustedPerson("Ana"))
        assertEquals(1, r.allPeople().single().shots.size)
        val before = r.profileVersion
        r.forgetPerson("ana")
        assertTrue(r.allPeople().isEmpty())
        assertFalse(r.commitPersonShot("Ana", shot(1), false, before))
        r.close()
    }

    /** A JPEG still, as ImageCapture delivers one, rotated by [degrees]. */
    private fun jpegProxy(bmp: Bitmap, degrees: Int): ImageProxy {
        val jpeg = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        val plane = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy.PlaneProxy::class.java)) { _, m, _ ->
            if (m.name == "getBuffer") ByteBuffer.wrap(jpeg) else 0
        } as ImageProxy.PlaneProxy
        val info = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageInfo::class.java)) { _, m, _ ->
            if (m.name == "getRotationDegrees") degrees else null
        }
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy::class.java)) { _, m, _ ->
            when (m.name) { "getPlanes" -> arrayOf(plane); "getImageInfo" -> info; else -> null }
        } as ImageProxy
    }

    @Test fun lookAtThisGivesJpegShot() {
        assertTrue(WorldVision.isLookRequest("look at this"))
        assertEquals(WorldVision.Camera.REAR, WorldVision.cameraFor("look at this"))
        assertTrue(WorldVision.isLookRequest("can you look at this"))
        assertEquals(WorldVision.Camera.FRONT, WorldVision.cameraFor("what do you see with your front-facing camera"))
        val unbound = mutableListOf<UseCase>()
        val camera = object : CaptureCamera {
            override fun bind(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {}
            override fun unbind(vararg useCases: UseCase) { unbound += useCases }
            override fun unbindAll() {}
        }
        val capture = RearCapture(app, { it.run() }, { camera }, { jpegProxy(frame(2000, 1000), 90) })
        val owner = object : LifecycleOwner { override val lifecycle get() = throw UnsupportedOperationException() }
        val shot = runBlocking { capture.captureRearJpegBase64(owner) }!!
        // Turned upright, then the long side brought down to 1024.
        assertEquals(512 to 1024, shot.width to shot.height)
        val back = BitmapFactory.decodeByteArray(shot.jpegBytes, 0, shot.jpegBytes.size)
        assertEquals(512 to 1024, back.width to back.height)
        assertEquals(1, unbound.size)
        capture.close()
    }

    @Test fun faceLoopStartsAndStops() {
        val r = FaceRecognizer(app)
        val vision = FaceVision(app, r)
        val held = mutableListOf<Boolean>()
        val results = mutableListOf<FaceRecognizer.Result>()
        vision.setOnCameraHeld { held += it }
        vision.setOnResult { results += it }
        val owner = object : LifecycleOwner { override val lifecycle = androidx.lifecycle.LifecycleRegistry(this) }
        owner.lifecycle.currentState = androidx.lifecycle.Lifecycle.State.RESUMED
        vision.start(owner)
        vision.ensureRunning()
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5))
        vision.stop()
        assertEquals(false, held.last())
        assertTrue(results.last() is FaceRecognizer.Result.NoFace)
        assertEquals("Camera warming up — try again", vision.captureEnrolmentShot().second)
        assertFalse(r.isEnrolled())
        vision.close()
    }

    /** Polls the main looper until [done] holds or 10 s pass; CameraX works on its own threads. */
    private fun until(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return done()
    }

    /** CameraX outlives a test: shut it down, so the next bind starts it afresh on this test's cameras. */
    private fun cameraXAfresh() = androidx.camera.lifecycle.ProcessCameraProvider.shutdown().let { until { it.isDone } }

    @Test fun faceLoopBacksOffWhileCameraTaken() {
        cameraXAfresh()
        val chars = org.robolectric.shadows.ShadowCameraCharacteristics.newCameraCharacteristics()
        org.robolectric.Shadows.shadowOf(chars).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                org.robolectric.shadows.StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(android.graphics.ImageFormat.YUV_420_888, Size(640, 480))
                    .addOutputSize(Size(640, 480)).build())
        }
        val cameras = org.robolectric.Shadows.shadowOf(app.getSystemService(CameraManager::class.java))
        cameras.addCamera("1", chars)
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        val vision = FaceVision(app, FaceRecognizer(app))
        val held = mutableListOf<Boolean>()
        vision.setOnCameraHeld { held += it }
        val owner = object : LifecycleOwner { override val lifecycle = androidx.lifecycle.LifecycleRegistry(this) }
        owner.lifecycle.currentState = androidx.lifecycle.Lifecycle.State.RESUMED
        vision.start(owner)
        assertTrue("front camera opened", until { held.lastOrNull() == true })
        // Another app takes the camera: CameraX hears a disconnect, as for a camera in use.
        cameras.triggerDisconnect()
        assertTrue("stood down", until { vision.standingDown })
        assertEquals(false, held.last())
        // Freed again: the system tells every availability callback, and after the settle the loop binds anew.
        val callbacks = org.robolectric.util.ReflectionHelpers.getStaticField<Set<CameraManager.AvailabilityCallback>>(
            org.robolectric.shadows.ShadowCameraManager::class.java, "registeredCallbacks")
        callbacks.toList().forEach { it.onCameraAvailable("1") }
        assertTrue(vision.standingDown)
        assertTrue("opened again", until { !vision.standingDown && held.last() })
        vision.close()
        cameraXAfresh()
    }
}
