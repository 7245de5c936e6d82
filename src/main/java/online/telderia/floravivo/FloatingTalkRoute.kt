/*
 * Chooses how a floating talk request is handled; the checks run in order, so native being off
 * outranks the app being in the background, a paused mic or typing.
 */
package online.telderia.floravivo

object FloatingTalkRoute {

    enum class Route { ORDINARY, OPEN_FLORA, NATIVE, MIC_PAUSED, TYPING }

    fun decide(
        nativeEnabled: Boolean,
        foreground: Boolean,
        tapMicAllowed: Boolean,
        typing: Boolean = false
    ): Route = when {
        !nativeEnabled -> Route.ORDINARY
        !foreground    -> Route.OPEN_FLORA
        !tapMicAllowed -> Route.MIC_PAUSED
        typing         -> Route.TYPING
        else           -> Route.NATIVE
    }
}
