/*
 * Opens each setup page through FloraDriver's setup sheet and presses its first control. Each test
 * then checks the view model's ui state and, where the page writes something, the store that keeps
 * it: PersonaStore, a shared-preferences file, PantryStore or LocalMemoryStore. Android screens
 * that the app starts are not shown; Robolectric records the intents, and the tests read them
 * back. No network is reached except a loopback HTTP server started inside a test.
 */
package online.telderia.floravivo

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import online.telderia.floravivo.memory.LocalMemoryStore
import online.telderia.floravivo.pantry.PantryItem
import online.telderia.floravivo.pantry.PantryStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor

/** Each setup page opened from MainActivity's setup sheet, and its first control pressed. */
@RunWith(RobolectricTestRunner::class)
class MainActivitySetupTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each test must assign this before end runs, since end closes it after every test.
     */
    private lateinit var flora: FloraDriver

    @After fun end() = flora.close()

    /** Every text the screen shows. */
    private fun FloraDriver.screen() = root().semanticsOwner.rootSemanticsNode.all().flatMap { texts(it) }

    /** Presses the first control showing [text] (the driver's tap presses the last). */
    private fun FloraDriver.tapFirst(text: String) {
        // Searches only under the node tagged setup-sheet, and picks the first node that has a
        // click action and shows the text. It throws if the sheet is missing or no such control
        // exists.
        tagged("setup-sheet")!!.all().first { it.config.getOrNull(SemanticsActions.OnClick) != null && text in texts(it) }
            .config[SemanticsActions.OnClick].action!!.invoke()
        // Lets the click's state changes reach the screen before the test reads it.
        settle()
    }

    @Test fun lookPagePicksAFaceAndItsColour() {
        flora = FloraDriver.launch()
        flora.setup("LOOK")
        flora.tap("Mochi")
        assertEquals(FacePack.MOCHI, flora.ui.value.facePack)
        // A new PersonaStore reads the same saved data, so this proves the choice was written to
        // storage and not just to the ui state.
        assertEquals(FacePack.MOCHI, PersonaStore(app).facePack)
        // Robolectric draws no frame by itself, and the swatches are measured into being when the screen is laid out for one.
        @OptIn(ExperimentalComposeUiApi::class) flora.root().measureAndLayoutForTest()
        flora.tap("Violet")
        assertEquals(FaceColor.VIOLET, flora.ui.value.faceColor)
        assertEquals(FaceColor.VIOLET, PersonaStore(app).faceColor)
    }

    @Test fun lookPageChoosesJexi() {
        flora = FloraDriver.launch()
        flora.setup("LOOK")
        flora.tap("Jexi")
        assertEquals(Persona.JEXI, flora.ui.value.persona)
        assertEquals(Persona.JEXI, PersonaStore(app).persona)
    }

    @Test fun talkPageSwitchesHeyFloraOn() {
        flora = FloraDriver.launch()
        flora.setup("TALK")
        flora.tap("Hey Flora")
        assertTrue(flora.ui.value.wakeEnabled)
        // The default is false, so this passes only if the page wrote wake_on into the flora_wake
        // preferences.
        assertTrue(app.getSharedPreferences("flora_wake", Context.MODE_PRIVATE).getBoolean("wake_on", false))
    }

    @Test fun providerPageTestsChatGptBeforeSaving() {
        flora = FloraDriver.launch()
        flora.setup("PROVIDER")
        // ChatGPT's Save and test probes the signed-in session, and there is none: nothing is sent, nothing saved.
        flora.tapFirst("Save and test")
        val line = "Not saved: Signed out of ChatGPT \u2014 sign in again."
        assertTrue(line in flora.sheet { line in it })
        // The failed probe leaves keyTestedOk false, so nothing marks the key as tested.
        assertFalse(flora.ui.value.keyTestedOk)
    }

    @Test fun facePageAsksTheCameraForAShot() {
        // Granting these before launch makes the app ask for its perception service, and the
        // service is then built from that same intent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        flora = FloraDriver.launch()
        val perception = Robolectric.buildService(PerceptionService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // The finally block destroys the service even when an assertion fails, so it does not
        // outlive this test.
        try {
            flora.setup("FACE")
            flora.tap("Capture a shot")
            // Robolectric gives the face loop no camera frame, so the capture has none to embed.
            assertTrue("Camera warming up \u2014 try again" in flora.sheet())
            assertFalse(flora.ui.value.faceEnrolled)
            // No shot was stored, which agrees with faceEnrolled staying false.
            assertEquals(0, flora.activity.vm.enrolledShots())
        } finally {
            perception.destroy()
        }
    }

    @Test fun handsPageOpensAndroidsAccessibilitySettings() {
        flora = FloraDriver.launch()
        flora.setup("HANDS")
        flora.tap("Phone control access")
        // Android's own screen: Robolectric records the start.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(flora.activity).nextStartedActivity.action)
    }

    @Test fun pantryPageAddsAnItem() {
        flora = FloraDriver.launch()
        flora.setup("PANTRY")
        flora.fill("Item=rice")
        flora.fill("Amount=2 kg")
        flora.tap("Add item")
        // The item keeps its name and amount exactly as typed.
        assertEquals(listOf(PantryItem("rice", "2 kg")), PantryStore(app).list())
        assertTrue(flora.sheet().toString(), "Added rice to your pantry." in flora.sheet() && "rice" in flora.sheet())
    }

    @Test fun pantryPageRemovesAnItem() {
        PantryStore(app).add("rice", "2 kg")
        flora = FloraDriver.launch()
        flora.setup("PANTRY")
        flora.tap("Remove rice")
        assertEquals(emptyList<PantryItem>(), PantryStore(app).list())
        // The name must be gone from the sheet, not only from the store.
        assertTrue(flora.sheet().toString(), "Removed rice" in flora.sheet() && "rice" !in flora.sheet())
    }

    @Test fun memoryPageRestoresAnExportedBackup() {
        val store = LocalMemoryStore.get(app)
        // The store's calls suspend, so runBlocking runs them from this plain test thread.
        runBlocking { store.remember("The dog is called Rex.") }
        flora = FloraDriver.launch()
        flora.setup("MEMORY")
        flora.tap("Export a backup")
        // Waits until a line starting with "Saved " appears; the rest of that line is the backup
        // file's path.
        val saved = flora.sheet { texts -> texts.any { it.startsWith("Saved ") } }.single { it.startsWith("Saved ") }
        // Clearing first means the restore has a memory to add back, so it reports one new memory.
        runBlocking { store.clear() }
        flora.tap("Restore a backup")
        // Android's document picker: Robolectric records the ask, and the test answers it with the exported file.
        val asked = shadowOf(flora.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.action)
        // Answers the picker with the exported file's URI, as if the user had chosen it.
        shadowOf(flora.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(saved.removePrefix("Saved ")))))
        val shown = flora.sheet { "Restored 1 new memory." in it }
        assertTrue(shown.toString(), "Restored 1 new memory." in shown)
        assertEquals(listOf("The dog is called Rex."), runBlocking { store.all() }.map { it.text })
    }

    @Test fun memoryPageAsksBeforeClearing() {
        val store = LocalMemoryStore.get(app)
        runBlocking { store.remember("The dog is called Rex.") }
        flora = FloraDriver.launch()
        flora.setup("MEMORY")
        flora.tap("Clear memory")
        // Asking first changes nothing: the memory is still stored until the user confirms.
        assertTrue("Clear every memory?" in flora.sheet())
        assertEquals(1, runBlocking { store.count() })
        flora.tap("Yes, clear memory")
        // Waits for both the message and the count of 0 facts, because these can appear in
        // separate updates.
        val shown = flora.sheet { "Memories and conversation history cleared." in it && "0 facts" in it }
        assertTrue(shown.toString(), "Memories and conversation history cleared." in shown && "0 facts" in shown && "The dog is called Rex." !in shown)
        assertEquals(0, runBlocking { store.count() })
    }

    @Test fun phoneAndNetworkOpensHomeNetworkWhichRefusesALoopbackAddress() {
        flora = FloraDriver.launch()
        flora.setup("TOOLS")
        flora.tap("Home network")
        // The second text on the sheet is taken as the page's heading.
        assertEquals("Home network", flora.sheet()[1])
        // The only address a test may reach is loopback, which is no device on the home network: refused before any probe.
        flora.fill("Host or local IP=127.0.0.1")
        flora.tap("Test this service")
        // The refusal happens on input checking, so the loopback address is never probed.
        assertTrue("Enter one valid host or local address and a port from 1 to 65535." in flora.sheet())
    }

    @Test fun sensorsPageOpensTheAssistantChoiceAndListsTheSensors() {
        // One accelerometer is registered, so the page counts exactly one sensor type.
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        flora = FloraDriver.launch()
        flora.setup("SENSORS")
        // No assistant role is offered here, so Android's default-apps screen is asked for (and recorded).
        flora.tap("Choose default assistant")
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadowOf(flora.activity).nextStartedActivity.action)
        flora.tap("List available sensors")
        assertTrue(flora.sheet().toString(), flora.sheet().any { it.startsWith("This phone reports 1 sensor types: accelerometer.") })
    }

    @Test fun accessPageRefreshesItsFacts() {
        flora = FloraDriver.launch()
        flora.setup("ACCESS")
        flora.tap("Refresh access facts")
        // This control only reloads the facts and starts no sensor check.
        assertTrue("Access facts were refreshed. No sensor check was started." in flora.sheet())
    }

    @Test fun appliancesPageChoosesSynologyAndRefusesAnEndpointThatIsNoLanAddress() {
        flora = FloraDriver.launch()
        flora.setup("APPLIANCES")
        flora.tap("Choose Synology DSM")
        // The page confirms the choice before any address is entered.
        assertTrue("Selected: Synology DSM" in flora.sheet())
        // A host name is no private LAN IP literal: refused before any lookup.
        flora.fill("Private LAN IP address=nas.example.com")
        flora.tap("Read advertised API capabilities")
        assertTrue(flora.sheet().any { it.startsWith("Enter one literal private LAN IP address and HTTPS port from 1 to 65535.") })
    }

    @Test fun helpPageShowsTheEditionsPrivacyNotesAndStatusColours() {
        flora = FloraDriver.launch()
        flora.setup("HELP")
        // The help page shows the advanced edition's phone-data note, which is the same text as
        // PHONE_DATA.
        assertTrue(PrivacyNotes.PHONE_DATA in flora.sheet())
        assertTrue("Green: working" in flora.sheet())
    }

    /** A saved camera whose snapshot link answers 404: the viewer says so, and Done closes it. */
    @Test fun viewerReportsACameraSnapshotThatFailedAndDoneCloses() {
        // Port 0 lets the system pick a free port on loopback, and the link below reads it from
        // server.address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // A length of -1 sends the 404 with no body, and the exchange is closed at once.
        server.createContext("/") { it.sendResponseHeaders(404, -1); it.close() }
        server.start()
        // Stopping in finally frees the port even if an assertion fails.
        try {
            flora = FloraDriver.launch()
            flora.setup("CAMERAS")
            flora.fill("Name=Garage")
            flora.fill("Snapshot link=http://127.0.0.1:${server.address.port}/garage.jpg")
            flora.tap("Add camera")
            assertTrue("Saved Garage" in flora.sheet())
            flora.tap("Back")
            flora.tap("Close")
            flora.send("show the garage camera")
            // Polls for at most 10 s, sleeping 50 ms between checks and settling each time so the
            // load can finish and update the state.
            val end = System.currentTimeMillis() + 10_000
            while (flora.ui.value.display is DisplayState.Loading && System.currentTimeMillis() < end) { Thread.sleep(50); flora.settle() }
            // The failure keeps both the server's answer and the camera's name, and both are shown
            // in the viewer below.
            assertEquals(DisplayState.Failed("the server answered 404", "Garage"), flora.ui.value.display)
            flora.settle()
            val shown = flora.screen()
            assertTrue(shown.toString(), shown.containsAll(listOf("Garage", "I couldn't load that.", "the server answered 404", "Tap Done to go back to Flora")))
            flora.tap("Done")
            // Done clears the display back to null, which takes the screen back to Flora.
            assertNull(flora.ui.value.display)
        } finally {
            // A delay of 0 stops the server at once, without waiting for open exchanges.
            server.stop(0)
        }
    }
}
