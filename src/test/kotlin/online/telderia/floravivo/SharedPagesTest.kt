package online.telderia.floravivo

import android.os.Looper
import java.time.Duration
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Opens the root-package pages in an activity and presses through their semantics. */
@RunWith(RobolectricTestRunner::class)
class SharedPagesTest {
    private fun show(content: @Composable () -> Unit): ViewRootForTest {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent(content = content)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        fun find(view: View): ViewRootForTest? = view as? ViewRootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(activity.window.decorView)!!
    }

    private fun ViewRootForTest.nodes(): List<SemanticsNode> {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        return walk(semanticsOwner.rootSemanticsNode)
    }

    private fun ViewRootForTest.texts(): String =
        nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.joinToString("\n")

    private fun ViewRootForTest.press(label: String) {
        val node = nodes().first { node ->
            node.config.getOrNull(SemanticsActions.OnClick) != null &&
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label }
        }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    @Test fun showViewerReportsFailureAndDoneCloses() {
        var closed = false
        val root = show { ShowViewer(DisplayState.Failed("HTTP 404", "The map"), onDismiss = { closed = true }) }
        assertTrue(root.texts().contains("The map"))
        assertTrue(root.texts().contains("HTTP 404"))
        root.press("Done")
        assertTrue(closed)
    }

    @Test fun faceColorPickerPicksTheTappedSwatch() {
        var picked: FaceColor? = null
        val root = show { FaceColorPicker(FaceColor.AUTOMATIC, 0xFF34E0E8, onPick = { picked = it }) }
        root.press("Violet")
        assertEquals(FaceColor.VIOLET, picked)
    }

    @Test fun setupPageRowsShowTheEditionsPrivacyNotes() {
        val root = show {
            Column {
                ComposableSingletonsSetupPages.privacyRows(this)
                ComposableSingletonsSetupPages.legendRows(this)
            }
        }
        val shown = root.texts()
        assertTrue(shown.contains(PrivacyNotes.PHONE_DATA))
        assertTrue(shown.contains("Green: working"))
    }

    @Test fun phoneToolResultShowsTheResult() {
        val root = show { PhoneToolResult("Checked 127.0.0.1:8080.") }
        assertTrue(root.texts().contains("Checked 127.0.0.1:8080."))
    }

    @Test fun everyFacePackDraws() {
        val kit = FaceKit()
        val image = android.graphics.Bitmap.createBitmap(400, 400, android.graphics.Bitmap.Config.ARGB_8888).asImageBitmap()
        for (pack in FacePack.entries) {
            CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, androidx.compose.ui.graphics.Canvas(image), Size(400f, 400f)) {
                drawFacePack(pack, kit)
            }
        }
    }

    @Test fun phoneToolsHomeOpensTheNetworkPage() {
        var opened: String? = null
        show { PhoneToolsHome(onOpen = { opened = it }) }.press("Home network")
        assertEquals("NETWORK", opened)
    }

    @Test fun sensorsPageListsTheSensors() {
        val root = show { PhoneToolsPage(network = false) }
        root.press("List available sensors")
        val deadline = System.currentTimeMillis() + 10_000
        while (!root.texts().contains("sensor types") && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        assertTrue(root.texts(), root.texts().contains("This phone reports"))
    }

    @Test fun accessPageRefreshesItsFacts() {
        val root = show { CapabilityAccessPage() }
        root.press("Refresh access facts")
        assertTrue(root.texts().contains("Access facts were refreshed. No sensor check was started."))
    }

    @Test fun applianceToolsPageRefusesAnEndpointThatIsNoLanAddress() {
        val root = show { ApplianceToolsPage() }
        root.press("Inspect saved CA")
        assertTrue(root.texts().contains("Enter one literal private LAN IP address and HTTPS port from 1 to 65535."))
    }
}
