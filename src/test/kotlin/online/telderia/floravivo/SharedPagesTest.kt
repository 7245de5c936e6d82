/*
 * Composes page pieces in a bare ComponentActivity and reads their semantics, and draws every
 * FacePack onto a bitmap. show sets the content, lets the main looper run, then finds the Compose
 * root; nodes flattens its semantics tree, and texts joins every node's text for matching.
 */
package online.telderia.floravivo

import android.os.Looper
import java.time.Duration
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Shows root-package page pieces in an activity and reads their semantics; draws every face pack. */
@RunWith(RobolectricTestRunner::class)
class SharedPagesTest {
    private fun show(content: @Composable () -> Unit): ViewRootForTest {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent(content = content)
        // Letting 100 ms pass on the main looper runs composition and layout before the semantics
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Depth-first search that returns the first Compose root it finds; the !! below fails the
        // test when the window has none.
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

    @Test fun phoneToolResultShowsTheResult() {
        val root = show { PhoneToolResult("Checked 127.0.0.1:8080.") }
        // Uses contains rather than equality, because texts joins the strings of all nodes with
        // newlines.
        assertTrue(root.texts().contains("Checked 127.0.0.1:8080."))
    }

    /**
     * There is no assertion: the test passes when no pack throws while drawing.
     */
    @Test fun everyFacePackDraws() {
        val kit = FaceKit()
        val image = android.graphics.Bitmap.createBitmap(400, 400, android.graphics.Bitmap.Config.ARGB_8888).asImageBitmap()
        for (pack in FacePack.entries) {
            // Density 1 makes one unit one pixel, so the 400 by 400 size matches the bitmap.
            CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, androidx.compose.ui.graphics.Canvas(image), Size(400f, 400f)) {
                drawFacePack(pack, kit)
            }
        }
    }
}
