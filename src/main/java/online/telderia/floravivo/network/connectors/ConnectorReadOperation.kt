/*
 * Names the read operations that connectors can perform.
 */
package online.telderia.floravivo.network.connectors

internal enum class ConnectorReadOperation { OPENWRT_BOARD, OPENWRT_INTERFACES, SYNOLOGY_API_INFO }
