/*
 * Records how a setup step's outcome was established, if at all.
 */
package online.telderia.floravivo.network.connectors

enum class SetupEvidence { NOT_CHECKED, OBSERVED, USER_CONFIRMED }
