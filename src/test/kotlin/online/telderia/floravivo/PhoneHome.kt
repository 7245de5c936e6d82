package online.telderia.floravivo

import android.app.Activity
import android.app.assist.AssistContent
import android.app.assist.AssistStructure
import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.service.voice.VoiceInteractionService
import android.service.voice.VoiceInteractionSession
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import java.lang.reflect.Proxy
import online.telderia.floravivo.assistant.FloraAssistantSessionService
import online.telderia.floravivo.assistant.FloraVoiceInteractionService
import online.telderia.floravivo.hands.CompanionFaceView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowSpeechRecognizer

/*
 * The phone's Home button, Flora's launcher icon and the assistant gesture for the launcher (StartFlora), as Android
 * plays them, and what Flora shows over other apps: her floating companion and her assistant session.
 */

/** MainActivity's lifecycle, as Robolectric keeps it for the activity it built. */
private val FloraDriver.controller: ActivityController<*>
    get() = ShadowActivity::class.java.getDeclaredField("controller").apply { isAccessible = true }.get(shadowOf(activity)) as ActivityController<*>

/** `:home`: Home is pressed, and Android takes MainActivity off the screen: it is left, paused and stopped, and its window hidden. */
fun FloraDriver.home() {
    controller.topActivityResumed(false).userLeaving().pause().stop().saveInstanceState(Bundle())
    activity.window.decorView.visibility = View.INVISIBLE
    settle()
    println("status: ${ui.value.status}")
}

/** `:open`: Flora's launcher icon is tapped, and Android hands her launch intent to MainActivity. */
fun FloraDriver.open() {
    start(activity.packageManager.getLaunchIntentForPackage(activity.packageName)!!)
    println("status: ${ui.value.status}")
}

/**
 * Android starts [intent]'s activity. MainActivity, single top and at the top of its task, takes it as a new intent (paused
 * first when resumed; restarted, shown and resumed when stopped); another activity is created and, once it finishes, ended,
 * and what it started is started in turn.
 */
fun FloraDriver.start(intent: Intent) {
    val app = activity.application
    val name = intent.component?.className ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name
        ?: return println("  (nothing on the phone opens ${intent.action})")
    println("android starts: ${name.substringAfterLast('.')}")
    if (name == activity.javaClass.name) {
        if (activity.lifecycle.currentState == Lifecycle.State.RESUMED) controller.topActivityResumed(false).pause().newIntent(intent)
        else controller.restart().also { activity.window.decorView.visibility = View.VISIBLE }.newIntent(intent)
        controller.resume().topActivityResumed(true)
        return settle()
    }
    val before = shadowOf(app).peekNextStartedActivity()
    Robolectric.buildActivity(Class.forName(name).asSubclass(Activity::class.java), intent).create().also { if (it.get().isFinishing) it.destroy() }
    shadowOf(app).peekNextStartedActivity()?.takeIf { it !== before }?.let { start(shadowOf(app).nextStartedActivity) }
}

/** Flora's assistant session (one for the run, as Android keeps it bound) and the assist context it has turned off. */
private var session: VoiceInteractionSession? = null
private var contextOff = 0

private fun VoiceInteractionSession.call(name: String, vararg args: Any?) =
    VoiceInteractionSession::class.java.declaredMethods.first { it.name == name }.apply { isAccessible = true }.invoke(this, *args)

/**
 * `:assist`: the assistant gesture. With Flora as the phone's voice assistant, Android has her session service make a
 * session and shows it, playing the voice interaction manager it talks to; else it starts the ASSIST intent.
 */
fun FloraDriver.assist() {
    val app = activity.application
    if (VoiceInteractionService.isActiveService(app, ComponentName(app, FloraVoiceInteractionService::class.java))) {
        val shown = session?.takeIf { it.context.applicationContext === app }
            ?: Robolectric.buildService(FloraAssistantSessionService::class.java).create().get().onNewSession(null).also {
                session = it
                it.call("doCreate", manager(it), Binder())
            }
        show(shown, Bundle(), VoiceInteractionSession.SHOW_WITH_ASSIST or VoiceInteractionSession.SHOW_WITH_SCREENSHOT or VoiceInteractionSession.SHOW_SOURCE_ASSIST_GESTURE)
    } else start(Intent(Intent.ACTION_ASSIST).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    settle()
    println("status: ${ui.value.status}")
}

/**
 * Android's voice interaction manager for [session]: it shows and hides the session, starts the activities it asks for,
 * keeps the context it turns off, and ends it when it finishes.
 */
private fun FloraDriver.manager(session: VoiceInteractionSession): Any {
    val type = Class.forName("com.android.internal.app.IVoiceInteractionManagerService")
    return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
        when (method.name) {
            "showSessionFromSession" -> show(session, args[1] as Bundle?, args[2] as Int)
            "hideSessionFromSession" -> session.call("doHide").let { true }
            "startAssistantActivity" -> start((args[1] as Intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).let { 0 }
            "setDisabledShowContext" -> { contextOff = args[0] as Int; null }
            "getDisabledShowContext" -> contextOff
            "finish" -> { session.call("doDestroy"); null }
            else -> mapOf(Int::class.javaPrimitiveType to 0, Boolean::class.javaPrimitiveType to false)[method.returnType]
        }
    }
}

/** Shows [session] without the context it turned off; when the show asks for assist data, the app in front's is handed over. */
private fun FloraDriver.show(session: VoiceInteractionSession, args: Bundle?, flags: Int): Boolean {
    val shown = flags and contextOff.inv()
    session.call("doShow", args, shown, null)
    if (shown and VoiceInteractionSession.SHOW_WITH_ASSIST != 0) {
        val front = activity.takeIf { it.lifecycle.currentState == Lifecycle.State.RESUMED }
        val data = front?.let { Bundle().apply { it.onProvideAssistData(this); putString(Intent.EXTRA_ASSIST_PACKAGE, it.packageName) } }
        val structure = front?.let { AssistStructure(it, false, 0).apply { activityComponent = it.componentName } }
        val content = front?.let { AssistContent().apply { it.onProvideAssistContent(this) } }
        session.call("doOnHandleAssist", front?.taskId ?: -1, Binder(), data, structure, null, content, 0, 1)
    }
    return true
}

private var readied: Intent? = null

/** Android's recogniser, once it has started listening, reports that it is ready for speech (once each time it starts). */
fun FloraDriver.recogniserReady() {
    val recogniser = ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it) } ?: return
    val listening = recogniser.lastRecognizerIntent ?: return
    if (listening === readied || recogniser.isDestroyed) return
    readied = listening
    recogniser.triggerOnReadyForSpeech(Bundle())
    settle()
}

private var companionShown: String? = null
private var assistantShown = emptyList<String>()

/**
 * What shows over other apps prints when it changes: the companion as `companion: LABEL` (`companion: gone` once it is
 * removed), and the assistant session's texts as `assistant: TEXT` (`assistant: hidden` once it hides).
 */
fun FloraDriver.printOverlays() {
    val label = windows().filterIsInstance<CompanionFaceView>().firstOrNull()?.contentDescription?.toString()
    if (label != companionShown) println("companion: ${label ?: "gone"}")
    companionShown = label
    val shown = session?.takeIf { shadowOf(it).isWindowShowing }?.window?.window?.let { w -> tree(w.decorView).filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString() } }.orEmpty()
    if (shown != assistantShown) shown.ifEmpty { listOf("hidden") }.forEach { println("assistant: $it") }
    assistantShown = shown
}
