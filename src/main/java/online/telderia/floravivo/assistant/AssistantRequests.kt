/*
 * Moves an assistant request across two intents. entryIntent packs the talk flag and context into
 * extras for the entry activity. mainIntent revalidates those extras, stores the request in the
 * shared broker and sends only a one-time token to the main activity, and consume redeems that
 * token once.
 */
package online.telderia.floravivo.assistant

import android.content.Context
import android.content.Intent
import online.telderia.floravivo.MainActivity

object AssistantRequests {
    private const val ACTION = "online.telderia.floravivo.assistant.OPEN"
    private const val TALK = "flora_assistant_talk"
    private const val TOKEN = "flora_assistant_one_time_request"
    private const val PACKAGE = "flora_assistant_context_package"
    private const val HOST = "flora_assistant_context_https_host"
    private val broker = AssistantRequestBroker()

    internal fun entryIntent(
        context: Context,
        talk: Boolean,
        summary: AssistantContextSummary?,
    ): Intent = Intent(context, AssistantEntryActivity::class.java).apply {
        putExtra(TALK, talk)
        summary?.packageName?.let { putExtra(PACKAGE, it) }
        summary?.httpsHost?.let { putExtra(HOST, it) }
    }

    internal fun mainIntent(context: Context, input: Intent): Intent {
        val extras = AssistantContextSummary.fromUntrusted(
            packageName = input.getStringExtra(PACKAGE),
            webUri = input.getStringExtra(HOST)?.let { "https://$it/" },
        ).takeIf { it.packageName != null || it.httpsHost != null }
        val request = AssistantRequest(
            startListening = input.getBooleanExtra(TALK, false),
            context = extras,
        )
        return Intent(context, MainActivity::class.java).apply {
            action = ACTION
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(TOKEN, broker.issue(request))
        }
    }

    fun consume(intent: Intent?): AssistantRequest? {
        if (intent?.action != ACTION) return null
        return runCatching {
            val token = intent.getStringExtra(TOKEN)
            // Removing the extra leaves no token for a later consume of the same intent, and any
            // exception yields null.
            intent.removeExtra(TOKEN)
            broker.consume(token)
        }.getOrNull()
    }
}
