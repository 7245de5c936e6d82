/*
 * Pairs a setup step and its instruction with evidence, which defaults to not checked.
 */
package online.telderia.floravivo.network.connectors

data class ConnectorSetupStep(
    val id: SetupStepId,
    val instruction: String,
    val evidence: SetupEvidence = SetupEvidence.NOT_CHECKED,
)
