/*
 * Runs the assistant panel, which opens Flora, starts a talk request or, when asked, fetches app
 * and website-host metadata for the next request. Context sharing stays disabled except between
 * requestContext and the following onHandleAssist; awaitingContext and a one-shot consent track
 * that window. openFlora passes the resulting summary on in the entry intent. Hiding, destroying
 * or any other show clears the consent, the flag and the summary, and both sharing and opening
 * need an unlocked device.
 */
package online.telderia.floravivo.assistant

import android.app.KeyguardManager
import android.app.assist.AssistContent
import android.app.assist.AssistStructure
import android.content.Context
import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

internal class FloraAssistantSession(context: Context) : VoiceInteractionSession(context) {
    private val consent = AssistantContextConsent()
    private var status: TextView? = null
    private var awaitingContext = false
    private var summary: AssistantContextSummary? = null

    override fun onCreate() {
        super.onCreate()
        disableContext()
    }

    override fun onCreateContentView(): View {
        // Converts 20 dp to pixels: at density 2.625 that is 52.5, truncated to 52.
        val padding = (20 * context.resources.displayMetrics.density).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(context).apply {
                text = "Flora assistant"
                textSize = 22f
            })
            status = TextView(context).apply {
                text = "Open Flora, or choose Talk to start its normal listening screen. Screen sharing is off."
            }
            addView(status)
            addView(Button(context).apply {
                text = "Open Flora"
                setOnClickListener { openFlora(false) }
            })
            addView(Button(context).apply {
                text = "Talk to Flora"
                setOnClickListener { openFlora(true) }
            })
            addView(Button(context).apply {
                text = "Share current app and website host"
                setOnClickListener { requestContext() }
            })
            addView(Button(context).apply {
                text = "Cancel"
                setOnClickListener { hide() }
            })
        }
    }

    override fun onShow(args: Bundle?, showFlags: Int) {
        super.onShow(args, showFlags)
        // Only the re-show issued by requestContext, which carries the round flag while a request
        // is pending, keeps the pending state. Every other show starts with no shared context.
        val explicitContextRound =
            awaitingContext && args?.getBoolean(CONTEXT_ROUND, false) == true
        if (explicitContextRound) return
        resetContext()
        status?.text = "No app context is shared. Talk requests Flora's normal listening screen."
    }

    private fun requestContext() {
        if (locked()) {
            status?.text = "Unlock the phone before sharing app context."
            return
        }
        // Clears any earlier summary before requesting consent, so a failed or rejected round
        // never leaves old metadata attached.
        summary = null
        consent.request()
        awaitingContext = true
        status?.text = "Requesting app and website-host metadata only. If you then ask Flora, this metadata may be sent to your configured AI. No screen text or screenshot is shared."
        // Lifts only the assist restriction; screenshots stay disabled.
        setDisabledShowContext(SHOW_WITH_SCREENSHOT)
        // If show throws, the pending consent and flag are undone.
        val ok = runCatching {
            show(Bundle().apply { putBoolean(CONTEXT_ROUND, true) }, SHOW_WITH_ASSIST)
        }
        if (ok.isFailure) {
            resetContext()
            status?.text = "App context is unavailable. You can still open Flora."
        }
    }

    override fun onHandleAssist(data: Bundle?, structure: AssistStructure?, content: AssistContent?) {
        // Data is used only if this call answers a pending request, consent.consume returns true
        // and the phone is still unlocked.
        val accepted = awaitingContext && consent.consume() && !locked()
        // The flag and the disabled context are reset whether or not the data is accepted, so each
        // request admits at most one delivery.
        awaitingContext = false
        disableContext()
        if (!accepted) return
        val newSummary = AssistantContextSummary.fromUntrusted(
            structure?.activityComponent?.packageName,
            content?.webUri?.toString(),
        )
        // A summary with neither a package nor an https host is dropped, and the status falls back
        // to the no-metadata message.
        summary = newSummary.takeIf { it.packageName != null || it.httpsHost != null }
        status?.text = summary?.let {
            "Shared for this request: ${it.packageName ?: "app unavailable"}" +
                (it.httpsHost?.let { host -> "; website $host" } ?: "") +
                ". Choose Open or Talk to pass this metadata to Flora."
        } ?: "The current app did not supply shareable metadata. You can still open Flora."
    }

    private fun openFlora(talkNow: Boolean) {
        if (locked()) {
            status?.text = "Unlock the phone to open Flora."
            return
        }
        // The summary, which may be null, goes along in the entry intent. The panel hides only
        // after a successful start; otherwise it stays up with a hint.
        val started = runCatching {
            startAssistantActivity(
                AssistantRequests.entryIntent(context, talkNow, summary),
            )
        }.isSuccess
        if (started) hide()
        if (!started) status?.text = "Flora could not open from this assistant session. Open it from your launcher."
    }

    /**
     * Counts as locked unless a KeyguardManager is present and reports the device unlocked.
     */
    private fun locked(): Boolean =
        context.getSystemService(KeyguardManager::class.java)?.isDeviceLocked != false

    private fun disableContext() {
        setDisabledShowContext(SHOW_WITH_ASSIST or SHOW_WITH_SCREENSHOT)
    }

    private fun resetContext() {
        consent.cancel()
        awaitingContext = false
        summary = null
        disableContext()
    }

    override fun onHide() {
        resetContext()
        super.onHide()
    }
    override fun onDestroy() {
        resetContext()
        status = null
        super.onDestroy()
    }

    /**
     * Bundle key marking the show call issued by requestContext.
     */
    private companion object { const val CONTEXT_ROUND = "flora_assistant_local_context_round" }
}
