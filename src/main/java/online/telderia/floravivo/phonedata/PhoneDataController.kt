package online.telderia.floravivo.phonedata

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import online.telderia.floravivo.hands.HandsMatch

/**
 * The spoken calendar and contacts flow.
 *
 * The epoch held under one lock names the spoken session. Anything that ends
 * the session bumps it and clears what was drafted, so a later turn can
 * neither confirm a change the person never reviewed nor resume an earlier
 * subject. A calendar write captures the epoch and checks it once more
 * through its fence immediately before the insert commits; past that point
 * the calendar owns the outcome, so a person who backs away too late is
 * told honestly rather than denied an event they explicitly confirmed.
 */
class PhoneDataController(private val tools: Set<PhoneDataTool>, private val calendar: CalendarSource, private val contacts: ContactsSource?, private val granted: (AccessKind) -> Boolean, private val unlock: DeviceUnlockGate, private val now: () -> ZonedDateTime, private val elapsed: () -> Long, private val io: CoroutineDispatcher, private val onAbandon: () -> Unit = {}, private val region: () -> String? = { null }) {

    /** How one voice turn is answered. */
    sealed class Reply {
        /** Speak this and end the turn. */
        data class Say(
            val text: String,
        ) : Reply()

        /** Ask Android for a channel, then come back to this request. */
        data class NeedAccess(
            val kind: AccessKind,
            val text: String,
        ) : Reply()

        /** The session moved on while this turn was in flight; say nothing. */
        data object Dropped : Reply()
    }

    // startMs and endMs are epoch milliseconds; at is on the elapsed() clock, used only for
    // expiry.
    private class PendingAdd(val title: String, val startMs: Long, val endMs: Long, val at: Long, val zoneId: String)

    private class PendingChoice(val names: List<String>, val field: ContactLookup.Field, val at: Long)

    private class Waiting(val request: PhoneDataIntent.Request, val kind: AccessKind, val at: Long)

    private val lock = Any()
    private var epoch = 0
    private var pendingAdd: PendingAdd? = null
    private var pendingChoice: PendingChoice? = null
    private var waiting: Waiting? = null

    companion object {
        /**
         * 60_000 ms is 60 s. 5 * 60_000 is 300_000 ms, which is 5 minutes.
         */
        const val PENDING_MS = 60_000L // a staged add or a name choice lives one minute
        const val WAITING_MS = 5 * 60_000L // an access request waits five minutes
        const val UNLOCK_LINE = "Please unlock your phone first."
        const val HIDDEN_LINE = "Hidden because your phone locked."
    }

    private fun expire() =
        synchronized(lock) {
            val t = elapsed()
            // A negative gap also expires the entry, so an elapsed clock that moved backwards
            // never keeps a draft alive. Staged at 10_000 ms, it survives at 69_999 and is gone at
            // 70_000.
            if (pendingAdd?.let { t - it.at < 0 || t - it.at >= PENDING_MS } == true) pendingAdd = null
            if (pendingChoice?.let { t - it.at < 0 || t - it.at >= PENDING_MS } == true) pendingChoice = null
            if (waiting?.let { t - it.at < 0 || t - it.at >= WAITING_MS } == true) waiting = null
        }

    private fun began(): Int = synchronized(lock) { epoch }

    // A gate that throws counts as locked.
    private fun unlocked(): Boolean = try {
        unlock.isUnlocked()
    } catch (_: Exception) {
        false
    }

    /**
     * Is an access request waiting for this channel's answer? Read under
     * the lock.
     */
    fun isWaiting(kind: AccessKind): Boolean {
        expire()
        return synchronized(lock) { waiting?.kind == kind }
    }

    /** Drop everything pending, end the session and report the abandon. */
    fun cancel() =
        synchronized(lock) {
            pendingAdd = null
            pendingChoice = null
            waiting = null
            // Unlike admit and lockedStep, cancel reports the abandon even when nothing was
            // waiting.
            epoch++
            onAbandon()
        }

    /** End the session without cancelling the permission dialog. */
    fun onBackground(): Int =
        synchronized(lock) {
            pendingAdd = null
            pendingChoice = null
            epoch++
        }

    // Locking also reports the abandon, unlike onBackground.
    fun onLocked() = cancel()

    /**
     * Would this utterance continue a live session? Anything else ends the
     * session; a locked phone always does.
     */
    fun admit(said: String): Boolean {
        expire()
        return try {
            val unlocked = unlocked()
            synchronized(lock) {
                val continues =
                    pendingAdd?.let { HandsMatch.confirmReply(said) != null } == true ||
                        pendingChoice?.let { ContactLookup.pick(said, it.names) != null } == true
                // The session is cleared either way, but the return still reports whether the
                // words matched what was pending.
                if (!unlocked) {
                    lockedStep()

                    return@synchronized continues
                }
                if (continues) return@synchronized true
                if (pendingAdd != null || pendingChoice != null || waiting != null) {
                    // onAbandon is reported only when an access request was waiting.
                    val abandoned = waiting != null
                    pendingAdd = null
                    pendingChoice = null
                    waiting = null
                    if (abandoned) onAbandon()
                }
                // Bumped even with nothing pending, so any turn still in flight is dropped at
                // finish.
                epoch++
                false
            }
        } catch (ignored: Exception) {
            // A failure here ends the session through cancel, including the abandon report.
            false.also { cancel() }
        }
    }

    /**
     * Is this heard text something the controller acts on: a reply to what
     * is pending, or a request it can parse?
     */
    fun routes(said: String): Boolean =
        try {
            expire()
            synchronized(lock) {
                pendingAdd?.let { HandsMatch.confirmReply(said) != null } == true ||
                    pendingChoice?.let { ContactLookup.pick(said, it.names) != null } == true
            } || PhoneDataIntent.parse(said, now(), tools) != null
        } catch (ignored: Exception) {
            false
        }

    /** Answer one utterance. Provider reads run on [io]. */
    suspend fun handle(said: String): Reply {
        expire()
        if (!unlocked()) return synchronized(lock) { lockedStep() }
        var my = began()

        val staged = synchronized(lock) { pendingAdd }
        if (staged != null) {
            // A clear yes or no settles the staged add and nothing else.
            when (HandsMatch.confirmReply(said)) {
                true -> {
                    // Cleared before writing, so a repeated yes finds nothing staged and cannot
                    // insert twice.
                    synchronized(lock) { pendingAdd = null }
                    return write(staged, my)
                }

                false -> {
                    synchronized(lock) { pendingAdd = null }
                    return finish(my, Reply.Say("Okay, I have not added it."))
                }

                // No clear yes or no: cancel what is pending and continue
                // below as the new request it is.
                null -> {
                    // cancel bumps the epoch; my is re-read so this turn continues under the new
                    // session rather than being dropped by finish.
                    cancel()
                    my = began()
                }
            }
        }
        val ambiguous = synchronized(lock) { pendingChoice }
        if (ambiguous != null) {
            val picked = ContactLookup.pick(said, ambiguous.names)
            // Cleared whether or not a name was picked; an utterance that names nobody falls
            // through and is parsed as a new request.
            synchronized(lock) { pendingChoice = null }
            if (picked != null) {
                val request = PhoneDataIntent.Request.ContactFind(picked, ambiguous.field)

                return finish(my, execute(request, my))
            }
        }
        // One instant serves both parsing and execution, so "tomorrow" and the calendar window
        // agree.
        val at = now()
        // No domain word: say so rather than guess a handler.
        val request =
            PhoneDataIntent.parse(said, at, tools)
                ?: return Reply.Say("I did not catch a calendar or contacts request.")

        return finish(my, execute(request, my, at))
    }

    /**
     * Enforce the lock rule once more before a reply is spoken, then answer.
     * A session that ended while its provider work was running is told
     * nothing.
     */
    private fun finish(my: Int, reply: Reply): Reply =
        synchronized(lock) {
            when {
                // The epoch is checked before the lock state, so a session that already ended
                // stays silent instead of speaking the unlock line.
                epoch != my -> Reply.Dropped

                // lockedStep expects the lock held, which this synchronized block provides.
                !unlocked() -> lockedStep()

                else -> reply
            }
        }

    /** Clear the session and say so; called only while the lock is held. */
    private fun lockedStep(): Reply {
        val abandoned = waiting != null
        pendingAdd = null
        pendingChoice = null
        waiting = null
        epoch++
        if (abandoned) onAbandon()

        return Reply.Say(UNLOCK_LINE)
    }

    private fun kindOf(request: PhoneDataIntent.Request): AccessKind =
        when (request) {
            is PhoneDataIntent.Request.ContactFind -> AccessKind.CONTACTS
            else -> AccessKind.CALENDAR
        }

    private suspend fun execute(request: PhoneDataIntent.Request, my: Int, at: ZonedDateTime = now()): Reply {
        // A draftless add speaks its problem, or else the add format.
        if (request is PhoneDataIntent.Request.CalendarAdd && request.draft == null) {
            return Reply.Say(request.problem ?: "Tell me the day and time, for example add dentist to my calendar tomorrow at 3pm.")
        }
        // Each request needs its own tool in this build.
        val tool =
            when (request) {
                is PhoneDataIntent.Request.CalendarRead -> PhoneDataTool.CALENDAR_READ

                is PhoneDataIntent.Request.CalendarAdd -> PhoneDataTool.CALENDAR_ADD

                is PhoneDataIntent.Request.ContactFind -> PhoneDataTool.CONTACTS_LOOKUP
            }
        if (tool !in tools) return Reply.Say("That is not part of this version of Flora.")

        // Re-check the lock immediately before any provider work or
        // permission dialog.
        if (!unlocked()) return Reply.Say(UNLOCK_LINE)
        val kind = kindOf(request)
        if (!granted(kind)) {
            return synchronized(lock) {
                // An ended session must not gain a waiting request.
                if (epoch != my) Reply.Dropped else {
                    waiting = Waiting(request, kind, elapsed())
                    Reply.NeedAccess(kind, askLine(kind))
                }
            }
        }
        // CancellationException is an Exception, so it is rethrown before the general catch can
        // turn it into speech. ProviderReadFailed is caught before Exception for the same ordering
        // reason.
        return try {
            when (request) {
                is PhoneDataIntent.Request.CalendarRead -> readCalendar(request.range, at)

                // The draftless add was answered above.
                is PhoneDataIntent.Request.CalendarAdd -> stageAdd(request.draft!!, my, at)

                is PhoneDataIntent.Request.ContactFind -> findContact(request, my)
            }
        } catch (cancelled: CancellationException) {
            // Never speak through a cancelled scope.
            throw cancelled
        } catch (denied: PhoneDataDenied) {
            Reply.Say(deniedLine(request))
        } catch (failed: ProviderReadFailed) {
            // A degraded source is a failure, not an empty result.
            Reply.Say(failedLine(request))
        } catch (failed: Exception) {
            // Any other failure is spoken, not thrown.
            Reply.Say(failedLine(request))
        }
    }

    /**
     * Continue a request whose permission dialog just answered.
     *
     * Only this exact channel's prompt resumes its own request: the dialog
     * for one channel never settles a pending request of another. A decision
     * with no pending match returns null, leaving any pending turn intact.
     * A decision that lands while the device is locked clears the session
     * and says so; nothing resumes behind the lock.
     */
    suspend fun accessResult(kind: AccessKind, allowed: Boolean): Reply? {
        expire()
        if (!unlocked()) {
            return synchronized(lock) {
                // A locked decision clears the session only if it answers the waiting request;
                // otherwise nothing pending is touched.
                if (waiting?.kind == kind) lockedStep() else null
            }
        }

        val (matched, my) =
            synchronized(lock) {
                val matching = waiting?.takeIf { it.kind == kind }
                // Cleared on match, so a second decision for the same channel returns null.
                if (matching != null) waiting = null

                // The epoch is read now, not taken from the turn that asked. A request that waited
                // through onBackground, which bumps the epoch but keeps waiting, still resumes.
                matching to epoch
            }
        matched ?: return null
        // Refused, or no longer granted: say how to allow it.
        if (!allowed || !granted(kind)) return finish(my, Reply.Say(deniedLine(matched.request)))

        return finish(my, execute(matched.request, my))
    }

    // --- calendar text ------------------------------------------------------

    private suspend fun readCalendar(range: CalendarRules.Range, at: ZonedDateTime): Reply {
        val window = CalendarRules.window(range, at)
        val fetched = withContext(io) { calendar.upcoming(window) }
        // NEXT keeps only the first event of the bounded list.
        var picked = CalendarRules.bound(fetched.events, window, fetched.incomplete)
        if (range == CalendarRules.Range.NEXT) {
            // NEXT keeps one event and clears the truncation flag, so only the incomplete hedge
            // can follow it.
            picked = CalendarRules.Bounded(picked.events.take(1), false)
        }
        val rangeText = CalendarRules.rangeWords(range)
        if (picked.events.isEmpty()) {
            return Reply.Say(
                // A scan that never reached the end of the range cannot be
                // read as a provider answering no: say so, so the listener
                // is not told a partial window is the calendar.
                if (fetched.incomplete) {
                    "I could only check part of your calendar and found nothing for " +
                        "$rangeText in it. Please ask about a shorter time."
                } else {
                    "You have nothing on your calendar for $rangeText."
                },
            )
        }
        val lines =
            picked.events.map { e ->
                val where = if (e.location.isNotBlank()) ", at ${e.location}" else ""
                "${e.title.ifBlank { "an event with no name" }}, ${CalendarRules.whenWords(e, at)}$where"
            }
        val lead =
            if (range == CalendarRules.Range.NEXT) {
                // The first event of an incomplete scan is not proven next:
                // say so rather than present a partial window as the answer.
                if (fetched.incomplete) "The first event I found is" else "Your next event is"
            } else {
                "For $rangeText:"
            }
        val hedge =
            when {
                // NEXT is tested first so an incomplete scan says "an earlier one" rather than
                // "more".
                range == CalendarRules.Range.NEXT ->
                    if (fetched.incomplete) " I could only check part of your calendar, " +
                        "so there may be an earlier one." else ""

                // An incomplete scan may hide anything from any day it never
                // read, truncation flag or not: never end on "that is all".
                fetched.incomplete ->
                    " I could only check part of your calendar, so there may be more."

                picked.truncated -> " That is the first 10; ask about a shorter time for the rest."

                else -> ""
            }

        return Reply.Say("$lead ${lines.joinToString("; ")}.$hedge")
    }

    private fun stageAdd(drafted: PhoneDataIntent.Draft, my: Int, at: ZonedDateTime): Reply {
        val startMs = drafted.start.toInstant().toEpochMilli()
        val endMs = drafted.end.toInstant().toEpochMilli()
        val checked = CalendarRules.validate(drafted.title, startMs, endMs, at)
        if (checked !is CalendarRules.Check.Ok) return Reply.Say((checked as CalendarRules.Check.Bad).why)

        // The session may have ended since it was checked; nothing staged
        // may survive that.
        synchronized(lock) {
            // The return leaves stageAdd directly; the lock is released as the block exits.
            if (epoch != my) return Reply.Dropped
            // The draft's zone is captured now, so the insert targets the
            // instant the words were read in.
            pendingAdd =
                PendingAdd(checked.title, checked.startMs, checked.endMs, elapsed(), CalendarRules.providerZoneId(drafted.start.zone))
        }
        // Times use 24-hour English, for example "from 15:00 to 16:00".
        val whenWords = "${CalendarRules.dayWithDate(drafted.start.toLocalDate(), at.toLocalDate())} from " + "${drafted.start.format(DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH))} to " + drafted.end.format(DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH))
        // When the written day sits at another offset than now, name the
        // zone, because that day's clock belongs to it; same-offset drafts
        // keep the plain sentence.
        val zoneCue =
            if (drafted.start.offset == at.offset) {
                ""
            } else {
                val zoneName = drafted.start.zone.getDisplayName(TextStyle.FULL, Locale.ENGLISH)
                // java.time renders a zero offset as "Z"; it is spelled "+00:00", so the line
                // reads "UTC+00:00". An offset of +02:00 reads "UTC+02:00".
                val offsetText = drafted.start.offset.id.let { if (it == "Z") "+00:00" else it }
                " On that day your phone's time zone, $zoneName, is at UTC$offsetText."
            }
        // The draft's note, if any, follows the question.
        val noteText = if (drafted.note == null) "" else " ${drafted.note}"
        return Reply.Say("Shall I add \"${checked.title}\" to your calendar, $whenWords?$noteText$zoneCue Say yes or no.")
    }

    /** Lets the calendar ask, under the lock, whether this session may still write. */
    private inner class Fence(private val my: Int) : CommitFence {
        @Volatile
        var committed = false

        @Volatile
        var lockedOut = false

        /**
         * Both checks run under the same lock that cancel, admit and lockedStep bump the epoch
         * under, so no session end can slip between the check and the answer. A locked phone also
         * marks lockedOut so write can say why nothing was added.
         */
        override fun stillAuthorized(): Boolean =
            synchronized(lock) {
                when {
                    epoch != my -> {
                        false
                    }

                    !unlocked() -> {
                        lockedOut = true
                        false
                    }

                    else -> {
                        true
                    }
                }
            }

        /**
         * Unlike stillAuthorized, this is the last gate. True here means the calendar may commit,
         * and the session can no longer revoke the write.
         */
        override fun beginCommit(): Boolean =
            synchronized(lock) {
                when {
                    epoch != my -> {
                        false
                    }

                    !unlocked() -> {
                        lockedOut = true
                        false
                    }

                    else -> {
                        // Set under the lock before true is returned. Once true, every catch in
                        // write treats the outcome as unproven rather than as "nothing added",
                        // because the provider may already have mutated.
                        committed = true // mutation past this line is also a commit

                        true
                    }
                }
            }
    }

    /** Write the staged event, never more than once, and tell the truth. */
    private suspend fun write(p: PendingAdd, my: Int): Reply {
        // The CalendarAdd(null, null) only selects the add wording of deniedLine.
        if (!granted(AccessKind.CALENDAR)) return finish(my, Reply.Say(deniedLine(PhoneDataIntent.Request.CalendarAdd(null, null))))
        val at = now()
        // Re-check the honesty rule against the clock of this moment: the
        // gap between asking and confirming can carry it past.
        val checked = CalendarRules.validate(p.title, p.startMs, p.endMs, at)
        if (checked !is CalendarRules.Check.Ok) return finish(my, Reply.Say((checked as CalendarRules.Check.Bad).why))

        // The session may have ended since; nothing reaches the provider
        // after that.
        if (synchronized(lock) { epoch != my }) return Reply.Dropped

        // A provider exception may surface after the row was already
        // inserted; only a fence that says the commit never began may
        // answer "nothing added".
        var result: InsertResult? = null
        val fence = Fence(my)
        return try {
            withContext(io) {
                // result stays null if insert throws, and told then maps a committed null to
                // uncertain.
                result = calendar.insert(checked.title, checked.startMs, checked.endMs, p.zoneId, fence)
            }
            // A fence that answered false before the commit began means
            // nothing was added because of the lock: say so.
            if (!fence.committed && fence.lockedOut) Reply.Say(UNLOCK_LINE) else told(result, checked.title, fence.committed)
        } catch (cancelled: CancellationException) {
            // Cancellation can surface after the provider already inserted;
            // only a fence that says the commit never began may go silent.
            if (fence.committed) told(result, checked.title, true) else throw cancelled
        } catch (denied: PhoneDataDenied) {
            // Only a refusal before the commit names the permission.
            if (fence.committed) told(InsertResult.UNCERTAIN, checked.title, true) else finish(my, Reply.Say(deniedLine(PhoneDataIntent.Request.CalendarAdd(null, null))))
        } catch (failed: Exception) {
            // Any other failure after the commit began means unproven,
            // never false: the provider may have inserted before it threw.
            if (fence.committed) told(InsertResult.UNCERTAIN, checked.title, true) else finish(my, Reply.Say("I could not add it. Nothing was added."))
        }
    }

    private fun told(result: InsertResult?, title: String, committed: Boolean): Reply {
        // After the commit began, anything other than a proven ADDED is spoken as uncertain. That
        // includes a null result left by a throw, NO_CALENDAR and CANCELLED, so "Nothing was
        // added" is only said when the commit never began.
        val honest =
            if (committed && result != InsertResult.ADDED) InsertResult.UNCERTAIN
            else result

        return when (honest) {
            // The event's title is spoken only while the phone is unlocked.
            InsertResult.ADDED -> Reply.Say(if (unlocked()) "Done. I added \"$title\" to your calendar." else "Done. I added your event to your calendar.")

            InsertResult.NO_CALENDAR ->
                Reply.Say(
                    "I could not add it. I did not find a calendar on this phone that I can " +
                        "add events to. Nothing was added.",
                )

            InsertResult.UNCERTAIN ->
                Reply.Say(
                    "I asked your calendar to add it but could not confirm that it did. " +
                        "Please check your calendar before you ask again.",
                )

            // Reached only without a commit, since a committed CANCELLED was already turned into
            // uncertain.
            InsertResult.CANCELLED -> Reply.Dropped

            else -> Reply.Say("I could not add it. Nothing was added.")
        }
    }

    // --- contact text -------------------------------------------------------

    private suspend fun findContact(request: PhoneDataIntent.Request.ContactFind, my: Int): Reply {
        val source = contacts ?: return Reply.Say("This version of Flora has no contacts access.")
        if (ContactLookup.searchWord(request.name) == null) {
            return Reply.Say("Tell me the name of the person to look up.")
        }
        // 3000 is the scan ceiling; scan.incomplete reports when it was reached.
        val scan = withContext(io) { source.candidates(request.field, ContactLookup.MAX_ROWS) }
        val what =
            if (request.field ==
                ContactLookup.Field.EMAIL
            ) {
                "e-mail address"
            } else {
                "number"
            }
        // A bounded scan that hit its ceiling may never have looked at the
        // person's row.
        val hedge =
            " I could only check part of your contacts, so I may have missed someone."

        // A region reader that fails counts as no region.
        val callingCode = ContactLookup.callingCodeFor(runCatching { region.invoke() }.getOrNull())
        return when (val result = ContactLookup.resolve(request.name, scan.rows, request.field, callingCode)) {
            ContactLookup.Result.None ->
                Reply.Say(
                    "I could not find ${request.name.trim()} with a $what in your contacts." +
                        (if (scan.incomplete) hedge else ""),
                )

            is ContactLookup.Result.Found -> {
                val more = if (result.more) " and more" else ""
                val tail = if (scan.incomplete) hedge else ""
                Reply.Say("${result.name}: ${result.values.joinToString(" or ")}$more.$tail")
            }

            is ContactLookup.Result.Ambiguous -> {
                // Checked before any departure: a session that ended during
                // the scan must not gain a pending choice.
                synchronized(lock) {
                    // The return leaves findContact, so no pending choice is set for an ended
                    // session.
                    if (epoch != my) return Reply.Dropped

                    // The names kept here are what pick matches on the next turn, for PENDING_MS.
                    pendingChoice = PendingChoice(result.names, request.field, elapsed())
                }
                val who =
                    if (result.more) {
                        "I found more than one, for example ${result.names.joinToString(", ")} and " +
                            "others. Say the full name of the one you mean."
                    } else {
                        "I found more than one: ${result.names.joinToString(", ")}. " +
                            "Which one do you mean?"
                    }
                Reply.Say("$who${if (scan.incomplete) hedge else ""}")
            }
        }
    }

    // --- shared phrasing ----------------------------------------------------

    private fun askLine(kind: AccessKind): String =
        when (kind) {
            AccessKind.CALENDAR -> "I need your OK for Calendar first. Please answer Android's question."

            AccessKind.CONTACTS -> "I need your OK for Contacts first. Please answer Android's question."
        }

    private fun deniedLine(request: PhoneDataIntent.Request): String =
        when (request) {
            is PhoneDataIntent.Request.CalendarRead -> {
                "I could not read your calendar because Calendar access is off for Flora. " +
                    "To allow it, open Android Settings, Apps, Flora, Permissions, Calendar, " +
                    "and choose Allow. Then ask me again."
            }

            is PhoneDataIntent.Request.CalendarAdd -> {
                "I could not add the event because Calendar access is off for Flora, and " +
                    "I have added nothing. To allow it, open Android Settings, Apps, Flora, " +
                    "Permissions, Calendar, and choose Allow. Then ask me again."
            }

            is PhoneDataIntent.Request.ContactFind -> {
                "I could not look that up because Contacts access is off for Flora. To allow " +
                    "it, open Android Settings, Apps, Flora, Permissions, Contacts, and choose " +
                    "Allow. Then ask me again."
            }
        }

    private fun failedLine(request: PhoneDataIntent.Request): String =
        when (request) {
            is PhoneDataIntent.Request.ContactFind -> "I could not read your contacts just now. Please try again."

            is PhoneDataIntent.Request.CalendarAdd -> "I could not add the event. Nothing was added."

            is PhoneDataIntent.Request.CalendarRead -> "I could not read your calendar just now. Please try again."
        }
}
