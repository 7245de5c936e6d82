/*
 * Runs the saved-camera flow through MainActivity, against a loopback HTTP server that answers
 * every path with the same 4×4 JPEG. Cameras are added on the CAMERAS page, shown and listed
 * through typed messages, then removed. The local add fills the two fields and taps Add camera.
 * shown waits up to ten seconds while the display is Loading, takes the ImageReady state and taps
 * Done, so each step starts with the viewer closed. The server is stopped in finally, so a failed
 * assertion does not leave it running.
 */
package online.telderia.floravivo.camera

import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.imageio.ImageIO
import online.telderia.floravivo.DisplayState
import online.telderia.floravivo.FloraDriver
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Saved IP cameras: added and removed on the CAMERAS setup page, shown and listed from MainActivity's message box. */
@RunWith(RobolectricTestRunner::class)
class MainActivityCameraTest {
    @Test fun savedCamerasAddedShownListedRemoved() {
        // A tiny blank JPEG whose exact bytes are later compared with the file the viewer holds.
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        // Port 0 lets the system pick a free port, and the handler on / serves every path, so each
        // camera URL returns this image.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            exchange.responseHeaders.add("Content-Type", "image/jpeg")
            // The content length is the JPEG's byte count, sent before the body is written.
            exchange.sendResponseHeaders(200, jpeg.size.toLong())
            exchange.responseBody.use { it.write(jpeg) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val flora = FloraDriver.launch()
            flora.setup("CAMERAS")
            fun add(name: String, url: String) {
                flora.fill("Name=$name")
                flora.fill("Snapshot link=$url")
                flora.tap("Add camera")
            }
            add("Garage Camera", "$base/garage.jpg")
            add("Front Door", "$base/door.jpg")
            // Re-adding under another spelling replaces the entry.
            add("garage", "$base/garage2.jpg")
            assertTrue("$base/garage2.jpg" in flora.sheet() && "$base/garage.jpg" !in flora.sheet())
            // The replaced entry carries the new spelling as its name and sits after Front Door in
            // the list.
            assertEquals(listOf(Camera("Front Door", "$base/door.jpg"), Camera("garage", "$base/garage2.jpg")), flora.activity.vm.cameraList())
            flora.tap("Back")
            flora.tap("Close")

            // The viewer opens on the camera's snapshot, fetched from its URL; Done closes it.
            fun shown(): DisplayState.ImageReady {
                val end = System.currentTimeMillis() + 10_000
                // Between sleeps, flora.settle runs pending work while the snapshot is still being
                // fetched.
                while (flora.ui.value.display is DisplayState.Loading && System.currentTimeMillis() < end) { Thread.sleep(50); flora.settle() }
                return (flora.ui.value.display as DisplayState.ImageReady).also { flora.tap("Done") }
            }
            flora.send("show the garage camera")
            // The reply uses the name as saved, garage.
            assertEquals("Here's your garage.", flora.ui.value.floraLine)
            val garage = shown()
            assertEquals("garage", garage.title)
            assertArrayEquals(jpeg, garage.file.readBytes())

            flora.send("what cameras do I have")
            // With two cameras saved, the reply gives the count and shows Front Door.
            assertEquals("You've got 2 cameras — here's Front Door.", flora.ui.value.floraLine)
            assertEquals("Front Door", shown().title)
            // Tapping Done inside shown cleared the display, leaving it null.
            assertEquals(null, flora.ui.value.display)

            flora.setup("CAMERAS")
            // The remove button's label carries the camera's saved name.
            flora.tap("Remove garage")
            assertTrue("Removed garage" in flora.sheet())
            assertEquals(listOf("Front Door"), flora.activity.vm.cameraList().map { it.name })
        } finally {
            server.stop(0)
        }
    }
}
