package online.telderia.floravivo.phonedata

import android.content.Context
import android.content.pm.PackageManager
import android.telephony.TelephonyManager

import androidx.core.content.ContextCompat

import java.time.ZonedDateTime
import java.util.Locale

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

import online.telderia.floravivo.Clocks
import online.telderia.floravivo.Edition
import online.telderia.floravivo.hands.ServiceDisclosure

/**
 * Holds the single in-flight request for phone-data access
 * (request → disclosure sheet → permission launch → answered on return)
 * and builds the phone-data controller.
 */
object PhoneDataAccess {
    /**
     * Kind awaiting the disclosure sheet's answer; null while no sheet is showing.
     */
    private val pendingKind = MutableStateFlow<AccessKind?>(null)
    /**
     * Kind whose system permission dialog should be launched; launched() clears it.
     */
    private val launchKind = MutableStateFlow<AccessKind?>(null)
    val pending = pendingKind.asStateFlow()
    val launch = launchKind.asStateFlow()

    /** Whether a disclosure sheet must be shown before asking. */
    internal var disclosureRequired: () -> Boolean = { false }

    /**
     * Set once the permission dialog is cued; answered() consumes it, so a repeated return reports
     * nothing.
     */
    @Volatile
    private var asked: AccessKind? = null

    /** Receives the outcome of each request: the kind and whether it was granted. */
    @Volatile
    var onResult: ((AccessKind, Boolean) -> Unit)? = null

    /** Is this access currently granted on [context]? */
    fun granted(context: Context, kind: AccessKind): Boolean =
        kind.permissions.all {
            // Every permission of the kind must be granted; a kind with no permissions counts as
            // granted.
            ContextCompat.checkSelfPermission(context.applicationContext, it) ==
                PackageManager.PERMISSION_GRANTED
        }

    /** Ask for [kind], showing the disclosure sheet first when one is
     *  required. Returns false when the edition lacks the kind's tools or
     *  no disclosure exists for it. */
    fun request(kind: AccessKind): Boolean {
        // Checked before any state changes, so a refused kind leaves an earlier request untouched.
        if (kind == AccessKind.CONTACTS && !Edition.current.contactsTools) return false
        if (kind == AccessKind.CALENDAR && !Edition.current.calendarTools) return false
        if (disclosureRequired()) {
            // With no disclosure for the kind, nothing is queued and the request is refused.
            if (ServiceDisclosure.forAccess(kind) == null) {
                return false
            }
            // Overwrites any pending kind; the sheet answers through allow() or notNow().
            pendingKind.value = kind
        } else {
            launchKind.value = kind
        }
        return true
    }

    /** The user tapped Allow: cue the system permission dialog. */
    fun allow(kind: AccessKind) {
        if (pendingKind.value != kind) return  // stale tap
        pendingKind.value = null
        launchKind.value = kind
    }

    /** The user dismissed the sheet without allowing. */
    fun notNow(kind: AccessKind) {
        // Only the pending kind can be declined, so a stale dismissal reports no result.
        if (pendingKind.value != kind) return
        pendingKind.value = null
        onResult?.invoke(kind, false)
    }

    /** The system permission dialog for [kind] has been cued. */
    fun launched(kind: AccessKind) {
        if (launchKind.value != kind) return
        launchKind.value = null
        // Recorded only here, so answered() reports nothing for a dialog that was never cued.
        asked = kind
    }

    /** Clears any pending request, launch and outstanding ask. */
    fun dismiss() {
        // Reports nothing to onResult; a dismissed request gets no outcome.
        pendingKind.value = null
        launchKind.value = null
        asked = null
    }

    /** Reports the outstanding ask's outcome to [onResult]. */
    fun answered(context: Context) {
        val k = asked ?: return
        // Cleared before reporting, so a reentrant answered() from onResult cannot report twice.
        asked = null
        onResult?.invoke(k, granted(context, k))
    }

    /**
     * Builds everything from the application context, so no Activity is retained.
     */
    fun controller(
        context: Context,
        unlock: DeviceUnlockGate = AndroidDeviceUnlockGate(context),
    ): PhoneDataController {
        val app = context.applicationContext
        val tools = PhoneDataTools.current()
        // The contacts source exists only when the edition offers contact lookup; otherwise null
        // is passed.
        return controller(
            tools,
            AndroidCalendarSource(app),
            if (tools.contains(PhoneDataTool.CONTACTS_LOOKUP)) AndroidContactsSource(app) else null,
            { granted(app, it) },
            unlock,
            { ZonedDateTime.now() },
            { Clocks.elapsed() },
            Dispatchers.IO,
            { homeRegion(app) },
        )
    }

    /** Two-letter upper-case region: the SIM's country, else the default locale's. */
    private fun homeRegion(context: Context): String? {
        val sim = runCatching {
            (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.simCountryIso
        }.getOrNull()
        // For example, a SIM country of "se" becomes "SE"; any other length falls through to the
        // locale.
        sim?.takeIf { it.length == 2 }?.uppercase(Locale.ROOT)?.let { return it }
        // A locale country that isn't two characters yields null.
        return Locale.getDefault().country.takeIf { it.length == 2 }?.uppercase(Locale.ROOT)
    }

    /**
     * The controller receives dismiss() as its callback for clearing the in-flight request.
     */
    internal fun controller(
        tools: Set<PhoneDataTool>,
        calendar: CalendarSource,
        contacts: ContactsSource?,
        granted: (AccessKind) -> Boolean,
        unlock: DeviceUnlockGate,
        now: () -> ZonedDateTime,
        elapsed: () -> Long,
        io: CoroutineDispatcher,
        region: () -> String? = { null },
    ): PhoneDataController =
        PhoneDataController(
            tools, calendar, contacts, granted, unlock, now, elapsed, io,
            { dismiss() },
            region,
        )
}
