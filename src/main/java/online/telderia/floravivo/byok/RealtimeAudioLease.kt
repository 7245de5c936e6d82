package online.telderia.floravivo.byok

import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

/** Owns realtime audio focus, communication mode and selected route as one
 *  acquired-or-cleaned-up state machine. Failure after a successful step cannot
 *  strand a shared device route. Android types and user-facing messages are kept
 *  outside this class; [Port] adapts the concrete platform calls. */
internal class RealtimeAudioLease<F : Any>(
    private val port: Port<F>,
    private val communicationMode: Int,
    private val active: () -> Boolean,
) {
    /** True while the lease has not been cancelled and its owner is still
     *  active. */
    val usable: Boolean get() = !cancelled.get() && active()
    /** Cross-thread cancellation flag. */
    private val cancelled = AtomicBoolean(false)
    private var focus: F? = null
    private var route: RealtimeCommunicationRoute? = null
    private var restoreMode: Int? = null
    private var restoreSpeaker: Boolean? = null
    @Volatile var restorationFailed = false
        private set

    /** A stop request wins even when it arrives during the blocking audio-focus
     *  or route wait. Later acquisition steps therefore observe cancellation. */
    fun cancel() = cancelled.set(true)

    fun acquire(request: F): Boolean {
        // close() sets cancelled, so a closed lease never acquires again.
        if (!usable || focus != null) return false
        var before: RealtimeCommunicationRoute.Port? = null
        var priorSpeaker: Boolean? = null
        try {
            val priorMode = port.getMode()
            before = port.getCommunicationRoute()
            // Speaker state is saved only when no communication-route port exists.
            val supported = if (before != null) {
                RealtimeCommunicationRoute(before)
            } else {
                priorSpeaker = port.getSpeaker(); null
            }
            // Publish ownership before the blocking request, so that a close()
            // during the wait still abandons the focus request.
            focus = request
            // close() abandons focus even when the request was denied.
            if (!port.requestFocus(request) || !usable) { close(); return false }
            // Restore values are stored before setMode, so close() undoes the mode even if setMode
            // throws.
            route = supported
            restoreMode = priorMode
            port.setMode(communicationMode)
            if (!usable) { close(); return false }
            if (supported != null) {
                // The route is already stored, so close() releases a partially acquired route.
                if (!supported.acquire()) { close(); return false }
            } else {
                // Stored before setSpeaker, so a throw still restores the prior speaker state.
                restoreSpeaker = priorSpeaker
                port.setSpeaker(true)
            }
            if (!usable) { close(); return false }
            return true
        } catch (th: Exception) {
            // Every earlier claim is undone first; the failure still propagates
            // with cleanup failures attached for diagnosis.
            for (cleanup in close()) th.addSuppressed(cleanup)
            throw th
        }
    }

    /** Closes in reverse order and returns recoverable cleanup failures. A true
     *  restoration failure is also visible through [restorationFailed] after the
     *  lease has forgotten its native handles. */
    fun close(): List<Throwable> {
        // Cancelling first makes any concurrent acquire() see the lease as unusable.
        cancel()
        val claim = focus
        val priorSpeaker = restoreSpeaker
        val priorMode = restoreMode
        val selectedRoute = route
        // Fields are cleared before cleanup, so a second close() finds nothing to undo and returns
        // an empty list.
        focus = null
        restoreSpeaker = null
        restoreMode = null
        route = null
        val failures = ArrayList<Throwable>()
        // Each step is isolated, so one failure does not skip the remaining restores.
        fun attempt(block: () -> Unit) {
            runCatching(block).onFailure { failures += it }
        }
        claim?.let { attempt { port.abandonFocus(it) } }
        selectedRoute?.let { attempt { it.close() } }
        priorSpeaker?.let { attempt { port.setSpeaker(it) } }
        priorMode?.let { attempt { port.setMode(it) } }
        // This flag is never reset once set.
        if (failures.isNotEmpty()) restorationFailed = true
        return failures
    }

    interface Port<F> {
        fun getMode(): Int
        /**
         * Null selects the speakerphone fallback in acquire().
         */
        fun getCommunicationRoute(): RealtimeCommunicationRoute.Port? = null
        fun getSpeaker(): Boolean
        fun requestFocus(request: F): Boolean
        fun setMode(value: Int)
        fun setSpeaker(value: Boolean)
        fun abandonFocus(request: F)
    }
}
