/*
 * Runs offline model operations one at a time through a single compare-and-set state. submit
 * claims the slot with a fresh Ticket and hands the work to dispatch, which by default starts a
 * new non-daemon thread. finish then clears the slot with the work's result message. The work gets
 * a callback that reads the ticket's cancelled flag, so it can stop early. cancelDownload marks
 * the state as cancelling, sets that flag and runs disconnect. While cancelling, finish only parks
 * its message in completion, and cancelDownload publishes that message once disconnect returns or
 * throws.
 */
package online.telderia.floravivo.offline

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Runs one offline model operation at a time and publishes its progress as [state]. */
class OfflineModelOperations(
    private val dispatch: (String, () -> Unit) -> Unit = { name, work ->
        Thread(work, name).apply { isDaemon = false }.start()
    },
) {
    data class State(
        internal val ticket: Ticket?,
        val message: String,
        internal val cancelling: Boolean = false,
        internal val completion: String? = null,
    ) {
        val active: Kind? get() = ticket?.kind
        val busy: Boolean get() = ticket != null
    }

    private val mutableState = MutableStateFlow(State(null, ""))
    val state: StateFlow<State> = mutableState.asStateFlow()

    // Returns true only when the work was handed to dispatch. A busy slot or a throwing dispatch
    // returns false, and the busy case rewrites only the message, leaving the running ticket in
    // place.
    fun submit(kind: Kind, work: (() -> Boolean) -> String): Boolean {
        val ticket = Ticket(kind)
        while (true) {
            val current = mutableState.value
            if (current.busy) {
                if (mutableState.compareAndSet(
                        current,
                        current.copy(message = "An offline brain operation is already running. Please wait."),
                    )
                ) return false
                // A failed compareAndSet means another thread changed the state, so the loop
                // re-reads it, and the slot may have become free.
                continue
            }
            val preparing = when (kind) {
                Kind.DOWNLOAD -> "Preparing the download…"
                Kind.VERIFY -> "Preparing to verify the saved offline brain…"
                Kind.TEST -> "Testing the offline brain…"
                Kind.REMOVE -> "Removing the offline brain… waiting for any current answer to finish."
            }
            if (mutableState.compareAndSet(current, State(ticket, preparing))) break
        }

        try {
            dispatch("offline-brain-${kind.name.lowercase()}") {
                val result = try {
                    try {
                        // A cancel that lands after the slot is claimed but before this thread
                        // runs skips the work entirely and reports cancellation.
                        if (ticket.cancelled.get()) {
                            if (ticket.kind == Kind.VERIFY) {
                                "Verification cancelled; the saved model was not newly verified."
                            } else {
                                "Download cancelled; saved data is kept."
                            }
                        } else {
                            work { ticket.cancelled.get() }
                        }
                    } catch (error: Exception) {
                        "Offline brain operation failed: ${error.message ?: error.javaClass.simpleName}"
                    }
                } catch (error: Throwable) {
                    // Errors that are not Exceptions still release the slot before they propagate,
                    // so the state cannot stay busy forever.
                    finish(ticket, "The offline brain operation did not finish.")
                    throw error
                }
                finish(ticket, result)
            }
            return true
        } catch (error: Exception) {
            finish(
                ticket,
                "Could not start the offline brain operation: ${error.message ?: error.javaClass.simpleName}",
            )
            return false
        }
    }

    /** Cancels a running download or verification and calls [disconnect]. */
    fun cancelDownload(disconnect: () -> Unit): Boolean {
        val ticket: Ticket
        while (true) {
            val current = mutableState.value
            val active = current.ticket ?: return false
            if (active.kind != Kind.DOWNLOAD && active.kind != Kind.VERIFY) return false
            // A repeated cancel while one is already in progress returns true without calling
            // disconnect a second time.
            if (current.cancelling) return true
            if (mutableState.compareAndSet(current, current.copy(cancelling = true))) {
                ticket = active
                break
            }
        }

        ticket.cancelled.set(true)
        try {
            disconnect()
        } catch (error: Throwable) {
            // If disconnect throws, the state is rolled back before rethrowing: a result that
            // arrived meanwhile is published, otherwise cancelling returns to false and the
            // operation stays active.
            while (true) {
                val current = mutableState.value
                if (current.ticket != ticket) break
                val next = current.completion?.let { State(null, it) } ?: current.copy(cancelling = false)
                if (mutableState.compareAndSet(current, next)) break
            }
            throw error
        }
        while (true) {
            val current = mutableState.value
            if (current.ticket != ticket) return true
            // For example, if the work finished during disconnect, completion holds its message
            // and the state becomes idle with that text; otherwise only cancelling is cleared.
            val next = current.completion?.let { State(null, it) } ?: current.copy(cancelling = false)
            if (mutableState.compareAndSet(current, next)) return true
        }
    }

    private fun finish(ticket: Ticket, message: String) {
        while (true) {
            val current = mutableState.value
            // Ticket does not override equals, so this is an identity check, and a stale ticket
            // never alters a newer operation's state.
            if (current.ticket != ticket) return
            val next = if (current.cancelling) current.copy(completion = message) else State(null, message)
            if (mutableState.compareAndSet(current, next)) return
        }
    }

    enum class Kind { DOWNLOAD, VERIFY, TEST, REMOVE }

    class Ticket(val kind: Kind) {
        val cancelled = AtomicBoolean(false)
    }
}
