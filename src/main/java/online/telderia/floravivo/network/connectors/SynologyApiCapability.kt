package online.telderia.floravivo.network.connectors

/** Supported version range of one Synology API. */
data class SynologyApiCapability(
    val api: String,
    val minimumVersion: Int,
    val maximumVersion: Int,
)
