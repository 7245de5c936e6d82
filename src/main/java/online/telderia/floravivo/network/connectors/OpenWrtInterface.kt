package online.telderia.floravivo.network.connectors

/** One entry of network.interface.dump; up and available are null unless given as booleans. */
data class OpenWrtInterface(val name: DeviceLabel, val up: Boolean?, val available: Boolean?, val proto: DeviceLabel?)
