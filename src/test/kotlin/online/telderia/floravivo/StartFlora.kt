package online.telderia.floravivo

import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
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
import java.util.Locale
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.flow.StateFlow
import online.telderia.floravivo.face.FakeAndroidKeyStore
import online.telderia.floravivo.hands.FloraHands
import online.telderia.floravivo.inbox.FloraInbox
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Starts Flora (FloraApp, MainActivity) and plays the user from standard input: a line is typed into the message box and
 * sent; `:setup NAME` opens a setup page; `:fill LABEL=TEXT` and `:tap TEXT` work its controls; `:png FILE` saves the screen;
 * `:allow` says yes to what Flora last asked of Android; `:say TEXT` presses Talk and the phone's recogniser hears TEXT;
 * `:wait N` lets N seconds pass; `:deny` says no; `:pick FILE` answers the document picker; `:contact NAME=NUMBER` adds a
 * contact; `:at LAT,LON` puts the phone there; `:assist`, `:home` and `:open` play the assistant gesture, Home and Flora's
 * launcher icon (PhoneHome). It plays Android too: the phone's speech engine is
 * ready, each service Flora starts runs, and it has its settings screens and hardware (PhoneSettings, PhoneHardware).
 * Not a test (no -Test suffix): run it as
 * `mvn -o -q test -Dtest=StartFlora -DskipAppStart=true -DforkCount=0 -Drobolectric.usePreinstrumentedJars=false < lines.txt`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PhoneTtsShadow::class], qualifiers = "w411dp-h891dp")
class StartFlora {
    @Test
    fun start() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK)
        installOfflineVoices()
        val app = RuntimeEnvironment.getApplication()
        // The phone has Android's speech recogniser.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "android.speech.stand"; name = "Recogniser" } },
        )
        PhoneSettings.install(app)
        PhoneHardware.install(app)
        PhoneDataProvider.install()
        val flora = FloraDriver.launch()
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        flora.runServices()
        println("status: ${flora.ui.value.status}")
        generateSequence(::readLine).map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
            when {
                line.startsWith(":setup ") -> flora.setup(line.removePrefix(":setup ").trim())
                line.startsWith(":png ") -> flora.png(line.removePrefix(":png ").trim())
                line.startsWith(":pick ") -> flora.pick(line.removePrefix(":pick ").trim())
                line.startsWith(":fill ") -> flora.fill(line.removePrefix(":fill "))
                line.startsWith(":tap ") -> flora.tap(line.removePrefix(":tap ").trim())
                line == ":allow" -> flora.allow()
                line == ":deny" -> flora.deny()
                line.startsWith(":contact ") -> flora.contact(line.removePrefix(":contact "))
                line.startsWith(":say ") -> flora.say(line.removePrefix(":say ").trim())
                line.startsWith(":wait ") -> flora.pass(line.removePrefix(":wait ").trim().toLong())
                line.startsWith(":at ") -> PhoneHardware.at(line.removePrefix(":at "))
                line == ":assist" -> flora.assist()
                line == ":home" -> flora.home()
                line == ":open" -> flora.open()
                else -> flora.send(line)
            }
            flora.runServices()
            flora.tick()
        }
    }
}

/** Plays the user on MainActivity's screen through its Compose semantics, and prints what the screen shows. */
class FloraDriver(val activity: MainActivity) {
    val ui: StateFlow<FloraUiState> get() = activity.vm.ui

    /** Frames come on the main clock (the face animates for ever), so idling lets 100 ms of it pass. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    fun root(): ViewRootForTest = root(activity.window.decorView)!!

    /** The Compose root in [view]'s tree (a window's, or a dialog's). */
    fun root(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
    private fun nodes() = root().semanticsOwner.rootSemanticsNode.all()
    fun tagged(tag: String) = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
    fun texts(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun click(node: SemanticsNode?) {
        // A control drawn disabled can't be pressed, though Compose gives it its click action.
        if (node?.config?.contains(SemanticsProperties.Disabled) == true) return println("  (not enabled)")
        node?.all()?.firstNotNullOfOrNull { it.config.getOrNull(SemanticsActions.OnClick) }?.action?.invoke()
        idle()
    }

    /** Idles the main looper, then waits (at most 20 s) while the view model is busy but not waiting for the user's voice, letting the main clock follow. */
    fun settle() {
        idle()
        val end = System.currentTimeMillis() + 20_000
        while (ui.value.busy && !hearing() && System.currentTimeMillis() < end) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        idle()
    }

    fun send(line: String) {
        val box = tagged("message")!!.all().first { it.config.getOrNull(SemanticsActions.SetText) != null }
        box.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(line))
        idle()
        click(tagged("send"))
        settle()
        printLines()
    }

    private fun printLines() {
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
        // The topmost window that shows TEXT takes the press: a dialog's or an overlay's before the screen's.
        checkNotNull(windows().asReversed().firstNotNullOfOrNull { press(it, text) }) { "Nothing on the screen shows $text" }
        settle()
        // Two seconds pass, on the main clock too (a page's short check runs that long).
        repeat(20) { Thread.sleep(100); idle() }
        println("status: ${ui.value.status}")
        printSheet()
        printOverScreen()
    }

    /** Every window's root view on the phone's screen, the topmost last: the activity's, a dialog's, an overlay's. */
    fun windows(): List<View> = WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }

    /** [view] and every view under it. */
    fun tree(view: View): List<View> = listOf(view) + (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { tree(g.getChildAt(it)) } }.orEmpty()

    /** Presses what shows [text] in [window] (a Compose root's node, or a plain View by its text or description); null when nothing there does. */
    private fun press(window: View, text: String): Unit? {
        root(window)?.let { compose ->
            val pressable = compose.semanticsOwner.rootSemanticsNode.all().filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
            return (pressable.lastOrNull { text in texts(it) } ?: pressable.lastOrNull { texts(it).any { t -> text in t } })?.let { click(it) }
        }
        fun label(v: View) = listOfNotNull((v as? TextView)?.text, v.contentDescription).map { it.toString() }
        val views = tree(window).filter { it.isShown && it.isClickable }
        val view = views.lastOrNull { text in label(it) } ?: views.lastOrNull { label(it).any { t -> text in t } } ?: return null
        view.performClick()
        idle()
        return Unit
    }

    /** The open setup sheet's (or [sheet]'s) texts; a switch shows [on]/[off] and a chosen option [chosen] after its own texts. */
    fun printSheet(sheet: SemanticsNode? = tagged("setup-sheet")) = sheet?.all()?.forEach { node ->
        texts(node).forEach { println("  $it") }
        node.config.getOrNull(SemanticsProperties.ToggleableState)?.let { println("  [${if (it == ToggleableState.On) "on" else "off"}]") }
        if (node.config.getOrNull(SemanticsProperties.Selected) == true) println("  [chosen]")
    }

    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var starts = 0

    /** Android's part for the services Flora starts and stops (Robolectric only records them): each is created once and started, or destroyed. */
    fun runServices() {
        val app = shadowOf(activity.application)
        while (true) {
            val intent = app.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            services.getOrPut(name) { Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create() }
                .withIntent(intent).startCommand(0, ++starts)
        }
        generateSequence { app.nextStoppedService }.forEach { services.remove(it.component?.className)?.destroy() }
        idle()
    }

    var answered: ShadowActivity.PermissionsRequest? = null

    /** `:allow`: yes to the settings page Flora opened (for phone control or message access the service is switched on and bound; others in PhoneSettings), or to the permission she last asked for. */
    fun allow() {
        val app = activity.application
        val opened = shadowOf(app).peekNextStartedActivity()?.action
        val asked = shadowOf(activity).lastRequestedPermission
        when {
            opened == Settings.ACTION_ACCESSIBILITY_SETTINGS -> switchOn(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, FloraHands::class.java) {
                FloraHands::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
            }
            opened == Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS -> switchOn("enabled_notification_listeners", FloraInbox::class.java) {
                (it as FloraInbox).onListenerConnected()
            }
            opened == Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM -> allowExactAlarms()
            opened in PhoneSettings.turnsOn -> PhoneSettings.allow(activity)
            webPage() != null -> browse()
            asked != null && asked !== answered -> {
                answered = asked
                shadowOf(app).grantPermissions(*asked.requestedPermissions)
                answer(asked, PackageManager.PERMISSION_GRANTED)
            }
        }
        settle()
        runServices()
        println("status: ${ui.value.status}")
    }

    private fun switchOn(setting: String, service: Class<out Service>, connect: (Service) -> Unit) {
        PhoneSettings.switchedOn(activity, service)
        Settings.Secure.putString(activity.contentResolver, setting, android.content.ComponentName(activity, service).flattenToString())
        connect(services.getOrPut(service.name) { Robolectric.buildService(service).create() }.get())
    }

    /** `:say TEXT`: presses Talk (unless a turn already listens), and Android's recogniser, once it listens, hears TEXT. */
    fun say(text: String) {
        fun listening() = ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it).lastRecognizerIntent }
        val before = listening().takeUnless { hearing() }
        val asked = shadowOf(activity).lastRequestedPermission
        if (!hearing()) talk()
        settle()
        shadowOf(activity).lastRequestedPermission?.takeIf { it !== asked }?.let { println("android asks: ${it.requestedPermissions.joinToString()}") }
        if (listening() != null && listening() !== before) {
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(Bundle().apply {
                putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
                putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, floatArrayOf(0.93f))
            })
        }
        settle()
        printLines()
    }

    /** `:wait N`: N seconds pass on the main clock and in the app's own threads. */
    fun pass(seconds: Long) {
        repeat(seconds.toInt() * 10) { Thread.sleep(100); idle(); tick() }
        runServices()
        printLines()
    }

    /** The activity's view model cleared as when Android ends the activity, so its work stops, and the services run for it end. */
    fun close() {
        services.values.forEach { it.destroy() }
        services.clear()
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
            // Android starts the activity that the package's launch intent names.
            val app = RuntimeEnvironment.getApplication()
            val start = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(start.component!!.className) as Class<MainActivity>
            return FloraDriver(Robolectric.buildActivity(screen, start).setup().get()).also { it.settle() }
        }
    }
}
