package online.telderia.floravivo.hands

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import online.telderia.floravivo.navigation.MapsTripParser

/**
 * Flora's hands: the accessibility service that works the phone on request
 * (keys, taps behind the tap gate, typing, scrolling, reading the screen and
 * the Maps route panel) and carries the floating companion overlay.
 */
class FloraHands : AccessibilityService() {

    enum class TypeResult { TYPED, NO_FIELD, PASSWORD_FIELD, FAILED }

    /** The control a spoken target resolves to, judged by the tap gate. */
    data class Inspection(val label: String?, val controlName: String, val verdict: PhoneIntent.TapVerdict) {
        /** Only a readable, harmless control is pressed without asking. */
        val needsConfirmation: Boolean get() = verdict != PhoneIntent.TapVerdict.SAFE
    }

    /** A control held for a spoken yes, bound to the app it was seen in. */
    class TapConfirmation internal constructor(val target: String, val label: String, val pkg: String?)

    /** One labelled node, with the clickable node a press would go to. */
    private class Found(val control: HandsMatch.Control, val node: AccessibilityNodeInfo, val press: AccessibilityNodeInfo?)

    private val main = Handler(Looper.getMainLooper())
    private val installer = InstallerConsentVisibility()
    private val pendingTaps = mutableSetOf<TapConfirmation>()
    private var overlay: CompanionFaceView? = null

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        refreshCompanion()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        installer.foregroundChanged(event.packageName?.toString(), SystemClock.uptimeMillis())
        refreshCompanion()
    }

    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean {
        release()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        release()
        super.onDestroy()
    }

    private fun release() {
        if (instance === this) instance = null
        synchronized(pendingTaps) { pendingTaps.clear() }
        main.post { removeOverlay() }
    }

    /** Performs an Android global action such as back, home or lock screen. */
    fun global(action: Int): Boolean = runCatching { performGlobalAction(action) }.getOrDefault(false)

    /** The package of the app in the foreground window, or null when unknown. */
    fun activePackage(): String? = rootInActiveWindow?.packageName?.toString()

    /** Scrolls the first scrollable area; "failed" when nothing scrolled. */
    fun scroll(down: Boolean): String {
        val root = rootInActiveWindow ?: return "failed"
        val area = nodes(root).firstOrNull { it.isScrollable } ?: return "failed"
        val action = if (down) AccessibilityNodeInfo.ACTION_SCROLL_FORWARD else AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
        return if (runCatching { area.performAction(action) }.getOrDefault(false)) "scrolled" else "failed"
    }

    /** Finds the control [target] names and judges it; null when nothing on screen matches. */
    fun inspectControl(target: String): Inspection? {
        val found = match(target) ?: return null
        val texts = texts(found.press ?: found.node)
        val label = found.control.label
        return Inspection(
            label,
            PhoneIntent.controlName(label, texts),
            PhoneIntent.classifyTarget(label, texts, readable = !found.node.isPassword),
        )
    }

    /**
     * Presses the control labelled [label] that [target] names. The gate is applied again on the
     * screen as it is now, so a control that changed into a risky one is not pressed.
     * Returns the pressed label, or null.
     */
    fun tap(target: String, label: String): String? {
        val found = match(target)?.takeIf { it.control.label == label } ?: return null
        val verdict = PhoneIntent.classifyTarget(label, texts(found.press ?: found.node), !found.node.isPassword)
        if (verdict != PhoneIntent.TapVerdict.SAFE) return null
        val press = found.press ?: return null
        return if (runCatching { press.performAction(AccessibilityNodeInfo.ACTION_CLICK) }.getOrDefault(false)) label else null
    }

    /** Holds the control labelled [key] for confirmation; null when it can't be pressed. */
    fun captureTapConfirmation(target: String, key: String): TapConfirmation? {
        val found = match(target)?.takeIf { it.control.label == key && it.press != null } ?: return null
        return TapConfirmation(target, key, activePackage()).also { synchronized(pendingTaps) { pendingTaps += it } }
    }

    /** Presses a held control once the user said yes: only while it is held, in the same app, under the same label. */
    fun confirmTap(confirmation: TapConfirmation): String? {
        if (!synchronized(pendingTaps) { pendingTaps.remove(confirmation) } || activePackage() != confirmation.pkg) return null
        val press = match(confirmation.target)?.takeIf { it.control.label == confirmation.label }?.press ?: return null
        return if (runCatching { press.performAction(AccessibilityNodeInfo.ACTION_CLICK) }.getOrDefault(false)) confirmation.label else null
    }

    fun cancelTapConfirmation(confirmation: TapConfirmation) {
        synchronized(pendingTaps) { pendingTaps -= confirmation }
    }

    /** Types [text] into the focused text box; never into a password box. */
    fun type(text: String): TypeResult {
        val field = rootInActiveWindow?.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
        if (field == null || !field.isEditable) return TypeResult.NO_FIELD
        if (field.isPassword) return TypeResult.PASSWORD_FIELD
        val args = Bundle().apply { putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text) }
        return if (runCatching { field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args) }.getOrDefault(false)) {
            TypeResult.TYPED
        } else TypeResult.FAILED
    }

    /** The visible text of the screen as one speakable block, and the app it is in. */
    fun readScreen(): Pair<String, String> {
        val root = rootInActiveWindow ?: return "" to "unknown"
        val lines = nodes(root).filterNot { it.isPassword }.mapNotNull { labelOf(it) }
        return HandsMatch.screenText(lines) to (root.packageName?.toString() ?: "unknown")
    }

    /**
     * Reads the distance and duration shown on the Maps route panel. Nothing is read unless
     * [allowed] holds before and after the read.
     */
    fun readMapsTrip(now: Long, allowed: () -> Boolean): MapsTripParser.Reading? {
        if (!allowed()) return null
        val root = rootInActiveWindow ?: return null
        val all = nodes(root)
        val labels = all.mapNotNull { labelOf(it) }
        val durations = labels.filter { DURATION.matches(it) }
        val distances = labels.filter { DISTANCE.matches(it) }
        // Unequal counts can't be paired safely; the parser then reads no pair.
        val pairs = if (durations.size == distances.size) {
            distances.zip(durations) { d, t -> MapsTripParser.PairLabel(d, t) }
        } else emptyList()
        val reading = MapsTripParser.Reading(
            packageName = root.packageName?.toString().orEmpty(),
            observedAt = now,
            pairs = pairs,
            navigationExit = labels.any { it.equals("Exit navigation", ignoreCase = true) },
            previewStart = all.any { it.isClickable && labelOf(it).equals("Start", ignoreCase = true) },
        )
        return if (allowed()) reading else null
    }

    /** Shows, updates or hides the floating companion to match [FloraCompanion.state]. */
    fun refreshCompanion() {
        main.post { showCompanion() }
    }

    fun beginInstallerConsent(installerPackage: String?) {
        installer.beginLaunch(SystemClock.uptimeMillis(), installerPackage)
        refreshCompanion()
    }

    fun finishInstallerConsentLaunch() {
        installer.launchFinished()
        refreshCompanion()
    }

    private fun showCompanion() {
        val state = FloraCompanion.state()
        // The companion stays off the package installer's consent screen.
        if (state?.visible != true || installer.suppressed(SystemClock.uptimeMillis()) || instance !== this) {
            removeOverlay()
            return
        }
        val view = overlay ?: CompanionFaceView(this, FloraCompanion::state).also { v ->
            v.setOnClickListener {
                val now = FloraCompanion.state()
                if (now?.listening == true || now?.speaking == true) FloraCompanion.stop() else FloraCompanion.talk()
            }
            v.setOnLongClickListener { FloraCompanion.full(); true }
            val side = (72 * resources.displayMetrics.density).toInt()
            val params = WindowManager.LayoutParams(
                side,
                side,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT,
            ).apply { gravity = Gravity.END or Gravity.BOTTOM }
            if (runCatching { getSystemService(WindowManager::class.java)!!.addView(v, params) }.isFailure) return
            overlay = v
        }
        val trip = state.tripCard?.let { listOfNotNull(it.title, it.distance, it.duration).joinToString(" · ") }
        view.contentDescription = listOfNotNull(state.label, trip).joinToString("\n")
        view.invalidate()
    }

    private fun removeOverlay() {
        val view = overlay ?: return
        overlay = null
        runCatching { getSystemService(WindowManager::class.java)?.removeView(view) }
    }

    /** The best control on screen for [target], with the node a press goes to. */
    private fun match(target: String): Found? {
        val root = rootInActiveWindow ?: return null
        val found = mutableListOf<Found>()
        collect(root, null, found)
        val best = HandsMatch.bestControl(target, found.map { it.control }) ?: return null
        return found[best.id]
    }

    private fun collect(node: AccessibilityNodeInfo, clickable: AccessibilityNodeInfo?, out: MutableList<Found>, depth: Int = 0) {
        if (out.size >= MAX_NODES || depth > MAX_DEPTH) return
        val press = if (node.isClickable) node else clickable
        labelOf(node)?.let { out += Found(HandsMatch.Control(it, press != null, out.size), node, press) }
        for (i in 0 until node.childCount) node.getChild(i)?.let { collect(it, press, out, depth + 1) }
    }

    private fun nodes(root: AccessibilityNodeInfo): List<AccessibilityNodeInfo> {
        val out = mutableListOf<AccessibilityNodeInfo>()
        val queue = ArrayDeque(listOf(root))
        while (queue.isNotEmpty() && out.size < MAX_NODES) {
            val node = queue.removeFirst()
            out += node
            for (i in 0 until node.childCount) node.getChild(i)?.let { queue.addLast(it) }
        }
        return out
    }

    /** Every label under [node], itself included: what a press there would act on. */
    private fun texts(node: AccessibilityNodeInfo): List<String> = nodes(node).mapNotNull { labelOf(it) }

    private fun labelOf(node: AccessibilityNodeInfo): String? =
        (node.text ?: node.contentDescription)?.toString()?.trim()?.takeIf { it.isNotEmpty() }

    companion object {
        private const val MAX_NODES = 600
        private const val MAX_DEPTH = 40
        private val DISTANCE = Regex("""^[0-9]{1,5}(?:[.,][0-9]{1,2})? (?:km|m)$""")
        private val DURATION = Regex("""^(?:\d{1,2} (?:h|hr|hours?) ?)?(?:\d{1,4} (?:min|mins|minutes?))?$""")

        @Volatile
        var instance: FloraHands? = null
            private set

        /** Whether Flora hands is switched on in Android's accessibility settings. */
        fun enabledInSettings(context: Context): Boolean {
            val target = ComponentName(context, FloraHands::class.java)
            val enabled = Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ).orEmpty()
            return enabled.split(':').any { ComponentName.unflattenFromString(it) == target }
        }
    }
}
