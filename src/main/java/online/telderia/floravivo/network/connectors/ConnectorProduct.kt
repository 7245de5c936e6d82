/*
 * Lists the device products that connectors are defined for.
 */
package online.telderia.floravivo.network.connectors

enum class ConnectorProduct { OPENWRT, SYNOLOGY_DSM, TRUENAS }
