package online.telderia.floravivo.guard

import java.net.URI

/**
 * What to tell the user about this device.
 */
object GuardHealth {

    enum class Level {
        /** Not paired. */
        OFF,

        /** Paired but not pinned. */
        FINISH_PAIRING,

        /** Paired but orphaned. */
        ORPHANED,

        /** The service is not running. */
        NOT_RUNNING,

        /** Not armed yet, or armed and still within the first-contact grace. */
        CONNECTING,

        /** Armed and heard from recently. */
        PROTECTED,

        /** Armed but not heard from in time. */
        UNREACHABLE,
    }

    fun of(
        paired: Boolean,
        pinned: Boolean,
        orphaned: Boolean,
        running: Boolean,
        armedAt: Long,
        lastContactAt: Long,
        now: Long,
    ): Level = when {
        // Checks run top-down and the first match wins, so an unpaired device is OFF whatever else
        // holds.
        !paired -> Level.OFF
        !pinned -> Level.FINISH_PAIRING
        orphaned -> Level.ORPHANED
        !running -> Level.NOT_RUNNING
        // armedAt 0 means not armed. If armed at 100000 with no contact since, the device is
        // CONNECTING at now 190000 and UNREACHABLE at 190001.
        armedAt == 0L -> Level.CONNECTING
        // Contact from before arming does not count; the first contact gets a grace period.
        lastContactAt < armedAt ->
            if (now - armedAt > FIRST_CONTACT_GRACE_MS) Level.UNREACHABLE else Level.CONNECTING
        // Exactly FRESH_MS (180000 ms) since the last contact still counts as PROTECTED.
        now - lastContactAt > FRESH_MS -> Level.UNREACHABLE
        else -> Level.PROTECTED
    }

    /** How recent the last contact must be to count as protected. */
    const val FRESH_MS = 3 * 60 * 1000L

    /** How long after arming the first contact may take. */
    const val FIRST_CONTACT_GRACE_MS = 90 * 1000L

    /** Where the commands go, for the dialog. The server is a URL; the owner thinks of a host. */
    fun hostLabel(server: String): String {
        val host = runCatching { URI(server.trim()).host }.getOrNull().orEmpty()
        return when {
            host.isBlank() -> "your Guard page"
            // URI.host keeps the brackets of an IPv6 literal, so "[::1]" is the form a URL yields.
            host == "127.0.0.1" || host == "localhost" || host == "::1" || host == "[::1]" ->
                "a test server on the computer (USB only)"
            else -> host
        }
    }

    fun ago(then: Long, now: Long): String {
        // A future time is clamped to "just now". Division truncates, so 7199 s reads "1 h ago".
        val s = ((now - then).coerceAtLeast(0)) / 1000
        return when {
            s < 60 -> "just now"
            s < 3600 -> "${s / 60} min ago"
            s < 86400 -> "${s / 3600} h ago"
            else -> "${s / 86400} ${if (s / 86400 == 1L) "day" else "days"} ago"
        }
    }
}
