package online.telderia.floravivo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.flow.StateFlow
import online.telderia.floravivo.face.FakeAndroidKeyStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Starts Flora (FloraApp, MainActivity) and plays the user from standard input: a line is typed into the message box and
 * sent; `:setup NAME` opens a setup page; `:fill LABEL=TEXT` and `:tap TEXT` work its controls; `:png FILE` saves the screen. Not a test (no -Test suffix): run it as
 * `mvn -o -q test -Dtest=StartFlora -DskipAppStart=true -DforkCount=0 -Drobolectric.usePreinstrumentedJars=false < lines.txt`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartFlora {
    @Test
    fun start() {
        val flora = FloraDriver.launch()
        println("status: ${flora.ui.value.status}")
        generateSequence(::readLine).map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
            when {
                line.startsWith(":setup ") -> flora.setup(line.removePrefix(":setup ").trim())
                line.startsWith(":png ") -> flora.png(line.removePrefix(":png ").trim())
                line.startsWith(":fill ") -> flora.fill(line.removePrefix(":fill "))
                line.startsWith(":tap ") -> flora.tap(line.removePrefix(":tap ").trim())
                else -> flora.send(line)
            }
        }
    }
}

/** Plays the user on MainActivity's screen through its Compose semantics, and prints what the screen shows. */
class FloraDriver(val activity: MainActivity) {
    val ui: StateFlow<FloraUiState> get() = activity.vm.ui

    /** Frames come on the main clock (the face animates for ever), so idling lets 100 ms of it pass. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    fun root(): ViewRootForTest {
        fun find(view: View): ViewRootForTest? = view as? ViewRootForTest
            ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity.window.decorView)!!
    }

    fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
    private fun nodes() = root().semanticsOwner.rootSemanticsNode.all()
    fun tagged(tag: String) = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
    fun texts(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun click(node: SemanticsNode?) {
        node?.all()?.firstNotNullOfOrNull { it.config.getOrNull(SemanticsActions.OnClick) }?.action?.invoke()
        idle()
    }

    /** Idles the main looper, then waits (at most 20 s) while the view model is busy, letting the main clock follow. */
    fun settle() {
        idle()
        val end = System.currentTimeMillis() + 20_000
        while (ui.value.busy && System.currentTimeMillis() < end) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        idle()
    }

    fun send(line: String) {
        val box = tagged("message")!!.all().first { it.config.getOrNull(SemanticsActions.SetText) != null }
        box.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(line))
        idle()
        click(tagged("send"))
        settle()
        val s = ui.value
        println("status: ${s.status}")
        println("you: ${s.liveTranscript.ifBlank { s.userLine }}")
        println("flora: ${s.floraLine}")
    }

    fun setup(name: String) {
        val page = SetupPage.valueOf(name.uppercase())
        if (tagged("setup-sheet") == null) click(tagged("setup"))
        while (tagged("back")?.all()?.any { "Back" in texts(it) } == true) click(tagged("back"))
        page.parent?.let { click(tagged("page:${it.name}")) }
        click(tagged("page:${page.name}") ?: nodes().firstOrNull { page.title in texts(it) })
        settle()
        printSheet()
    }

    /** The open setup sheet's texts once [done] holds for them (at most 10 s: some pages answer off the main thread). */
    fun sheet(done: (List<String>) -> Boolean = { true }): List<String> {
        val until = System.currentTimeMillis() + 10_000
        while (true) {
            val texts = tagged("setup-sheet")!!.all().flatMap { texts(it) }
            if (done(texts) || System.currentTimeMillis() > until) return texts
            Thread.sleep(20)
            settle()
        }
    }

    /** `:fill LABEL=TEXT` types into the field labelled LABEL; `:tap TEXT` presses what shows TEXT and waits. */
    fun fill(arg: String) {
        val (label, text) = arg.split("=", limit = 2)
        val node = nodes().last { it.config.getOrNull(SemanticsActions.SetText) != null && texts(it).any { t -> label in t } }
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    fun tap(text: String) {
        val pressable = nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
        click(pressable.lastOrNull { text in texts(it) } ?: pressable.last { texts(it).any { t -> text in t } })
        settle()
        Thread.sleep(2000)
        idle()
        println("status: ${ui.value.status}")
        printSheet()
    }

    /** The open setup sheet's texts; a switch shows [on]/[off] and a chosen option [chosen] after its own texts. */
    private fun printSheet() = tagged("setup-sheet")?.all()?.forEach { node ->
        texts(node).forEach { println("  $it") }
        node.config.getOrNull(SemanticsProperties.ToggleableState)?.let { println("  [${if (it == ToggleableState.On) "on" else "off"}]") }
        if (node.config.getOrNull(SemanticsProperties.Selected) == true) println("  [chosen]")
    }

    /** The activity's view model cleared as when Android ends the activity, so its work stops. */
    fun close() {
        activity.viewModelStore.clear()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Presses Talk: the turn stays busy until Flora hears something, so this doesn't wait for it. */
    fun talk() = click(nodes().last { it.config.getOrNull(SemanticsActions.OnClick) != null && "Talk" in texts(it) })

    fun png(file: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(file).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved $file")
    }

    companion object {
        fun launch(): FloraDriver {
            // A test has a new Application and a cleared main looper, but the sandbox's statics live on. AndroidViewModelFactory
            // keeps the first Application it was given: forgotten, so the view model is built on this test's Application.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            // A frame or hop Compose's main dispatcher asked for before the looper was cleared never comes, and it would
            // wait for it for ever, so no screen would recompose: what it still waits for is asked for again.
            val main = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
            fun field(name: String) = main.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(main)
            val callback = field("dispatchCallback")
            if (field("scheduledFrameDispatch") == true) Choreographer.getInstance().postFrameCallback(callback as Choreographer.FrameCallback)
            if (field("scheduledTrampolineDispatch") == true) (field("handler") as Handler).post(callback as Runnable)
            FakeAndroidKeyStore.install()
            ShadowChoreographer.setPaused(true)
            // Android's media player plays any sound file it is handed (a cloud voice's reply) for a second.
            ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
            return FloraDriver(Robolectric.buildActivity(MainActivity::class.java).setup().get()).also { it.settle() }
        }
    }
}
