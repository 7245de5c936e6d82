package online.telderia.floravivo.offline

import online.telderia.floravivo.byok.Brain

/**
 * The reply attribution contract: decides which capabilities apply to a chat
 * turn, based on the kind of primary brain and where the reply came from.
 */
object ReplySource {
    enum class Kind { DIRECT, HUB, OFFLINE, UNKNOWN }

    /** PRIMARY when the given brain was the selected one. */
    fun plainOrigin(selected: Brain, primary: Brain): ReplyOrigin? =
        if (selected === primary) ReplyOrigin.PRIMARY else null

    /**
     * A LOCAL origin is OFFLINE whatever the primary is. The primary kind matters only for PRIMARY
     * replies.
     */
    fun of(primary: PrimaryKind, origin: ReplyOrigin?): Kind =
        when (origin) {
            null -> Kind.UNKNOWN
            ReplyOrigin.LOCAL -> Kind.OFFLINE
            ReplyOrigin.PRIMARY -> when (primary) {
                PrimaryKind.DIRECT -> Kind.DIRECT
                PrimaryKind.HUB -> Kind.HUB
                PrimaryKind.UNKNOWN -> Kind.UNKNOWN
            }
        }

    /** Shared recall is allowed only for a direct primary. */
    fun sharedRecallAllowed(primary: PrimaryKind): Boolean = primary == PrimaryKind.DIRECT

    /** Media issuing is allowed only for a hub primary. */
    fun mediaIssuerAllowed(primary: PrimaryKind): Boolean = primary == PrimaryKind.HUB

    /** Effects that apply only to a direct reply. */
    fun directOnlyEffects(kind: Kind): Boolean = kind == Kind.DIRECT

    /** Whether fabricated camera paths may be scrubbed from a reply of this kind. */
    fun cameraClaimScrubAllowed(kind: Kind): Boolean =
        kind == Kind.DIRECT || kind == Kind.OFFLINE

    /**
     * directTag is evaluated only for DIRECT replies. Every other kind gets a fixed label.
     */
    fun label(kind: Kind, directTag: () -> String): String = when (kind) {
        Kind.HUB -> "hub"
        Kind.DIRECT -> directTag()
        Kind.OFFLINE -> "offline"
        Kind.UNKNOWN -> "unknown"
    }
}
