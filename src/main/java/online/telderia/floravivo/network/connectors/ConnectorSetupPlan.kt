/*
 * Bundles a product with its adapter availability and ordered setup steps.
 */
package online.telderia.floravivo.network.connectors

data class ConnectorSetupPlan(
    val product: ConnectorProduct,
    val adapterAvailability: ConnectorAdapterAvailability,
    val steps: List<ConnectorSetupStep>,
)
