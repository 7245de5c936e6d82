/*
 * Describes one capability's access state and setup route; canAttempt is true only when the state
 * is AVAILABLE.
 */
package online.telderia.floravivo.capabilities

data class CapabilityAccess(
    val id: CapabilityId,
    val title: String,
    val state: AccessState,
    val evidence: AccessEvidence,
    val detail: String,
    val setup: CapabilitySetup,
) {
    val canAttempt: Boolean get() = state == AccessState.AVAILABLE
}
