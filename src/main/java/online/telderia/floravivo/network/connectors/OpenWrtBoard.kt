package online.telderia.floravivo.network.connectors

/** Board fields read from system.board; each is null when absent or unusable. */
data class OpenWrtBoard(val model: DeviceLabel?, val release: DeviceLabel?, val kernel: DeviceLabel?)
