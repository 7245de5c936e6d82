/*
 * Chooses an audio route for a Realtime session and undoes only its own choice. Call acquire
 * before close, because close clears the port only after acquire has attempted a selection.
 */
package online.telderia.floravivo.byok

/**
 * Owns only Flora's private Realtime selections. A route already chosen by the
 * device is always preferred and is never cleared.
 */
internal class RealtimeCommunicationRoute(private val port: Port) {

    internal data class Device(
        val id: Int,
        val external: Boolean,
        val speaker: Boolean = false,
    )

    internal interface Port {
        fun current(): Device?
        fun available(): List<Device>
        fun select(device: Device): Boolean
        fun clear()
    }

    private val before = port.current()
    private var attempted = false

    fun acquire(): Boolean {
        val current = port.current()
        val available = port.available()
        // An external route that is current and still listed is kept without any selection. This
        // leaves attempted false, so close never clears it.
        if (current?.external == true && current in available) return true

        val target = before?.takeIf { it.external && it in available }
            ?: available.firstOrNull { it.speaker }
        if (target == null) return false
        attempted = true
        return port.select(target)
    }

    fun close() {
        if (!attempted) return
        attempted = false
        port.clear()
    }
}
