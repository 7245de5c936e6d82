package online.telderia.floravivo.hands

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import online.telderia.floravivo.inbox.FloraInbox

/**
 * Allow/Not-now brokering for phone-service permissions.
 *
 * [request] either puts the in-app disclosure up (when it is required) and
 * opens nothing, or opens the service's settings screen directly. The user's
 * "Allow" records consent and opens the screen; "Not now" records the
 * refusal and keeps the service off.
 */
object ServiceAccess {

    /**
     * DISCLOSURE_SHOWN means nothing has opened yet. The screen opens only after a later allow().
     */
    enum class Outcome { DISCLOSURE_SHOWN, OPENED, FAILED }

    private const val PREFS = "flora_service_disclosure"

    /**
     * Only one disclosure can be pending at a time.
     */
    private val pendingKind = MutableStateFlow<ServiceKind?>(null)

    /** Which service's disclosure is on screen right now, if any. */
    val pending: StateFlow<ServiceKind?> = pendingKind.asStateFlow()

    /** Whether the disclosure must be shown before a settings screen opens. Off by default. */
    internal var disclosureRequired: () -> Boolean = { false }

    /**
     * Ask to open [kind]'s settings: show the disclosure when it is required,
     * open the screen otherwise.
     */
    fun request(context: Context, kind: ServiceKind): Outcome {
        if (disclosureRequired()) {
            // A second request replaces any kind already pending, so the last request wins.
            pendingKind.value = kind
            return Outcome.DISCLOSURE_SHOWN
        }
        return if (open(context, kind)) Outcome.OPENED else Outcome.FAILED
    }

    /** The user tapped "Allow": consent recorded, now the screen opens. */
    fun allow(context: Context, kind: ServiceKind): Boolean {
        // Acts only on the disclosure now showing. A stale tap, or one after notNow, records
        // nothing and opens nothing.
        if (pendingKind.value != kind) return false
        pendingKind.value = null
        // Consent is stored before opening, so it stands even when the screen fails to open and
        // false is returned.
        record(context, kind, "allowed")
        return open(context, kind)
    }

    /** The user tapped "Not now": refusal recorded, nothing opens. */
    fun notNow(context: Context, kind: ServiceKind) {
        if (pendingKind.value == kind) pendingKind.value = null
        // The refusal is stored even when no disclosure for this kind was pending.
        record(context, kind, "declined")
    }

    /**
     * The last recorded choice for [kind] ("allowed" or "declined") and
     * when, or null when the user has never chosen.
     */
    fun lastChoice(context: Context, kind: ServiceKind): Pair<String, Long>? {
        val sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val choice = sp.getString("${kind.name}_choice", null) ?: return null
        // The time is epoch milliseconds from record(). It reads 0 if the choice exists without a
        // time.
        return choice to sp.getLong("${kind.name}_at", 0L)
    }

    private fun record(context: Context, kind: ServiceKind, choice: String) {
        // A storage failure is swallowed, so the earlier stored choice, or none, stays.
        runCatching {
            context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString("${kind.name}_choice", choice)
                .putLong("${kind.name}_at", System.currentTimeMillis())
                .apply()
        }
    }

    /**
     * The when is exhaustive, so a new ServiceKind will not compile until it is given a screen
     * here.
     */
    private fun open(context: Context, kind: ServiceKind): Boolean = when (kind) {
        ServiceKind.HANDS -> PhoneActions.openAccessibilitySettings(context)
        ServiceKind.INBOX -> FloraInbox.openSettings(context)
    }
}
