/*
 * Describes whether a stored connector secret exists and is usable.
 */
package online.telderia.floravivo.network.connectors

enum class ConnectorSecretState { NONE, AVAILABLE, EXPIRED, INVALID, UNAVAILABLE }
