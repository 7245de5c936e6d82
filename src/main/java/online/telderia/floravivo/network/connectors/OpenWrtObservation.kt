package online.telderia.floravivo.network.connectors

/** Result of an OpenWrt read; only whether a session was supplied is kept, never the session itself. */
data class OpenWrtObservation(
    val state: ConnectorState,
    val board: OpenWrtBoard? = null,
    val interfaces: List<OpenWrtInterface> = emptyList(),
    val interfaceReadState: ConnectorState? = null,
    val authenticatedSessionSupplied: Boolean = false,
)
