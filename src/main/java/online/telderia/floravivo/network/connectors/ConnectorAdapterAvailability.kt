/*
 * Marks whether a connector adapter reads data or only guides setup.
 */
package online.telderia.floravivo.network.connectors

enum class ConnectorAdapterAvailability { IMPLEMENTED_READ_ONLY, GUIDED_SETUP_ONLY }
