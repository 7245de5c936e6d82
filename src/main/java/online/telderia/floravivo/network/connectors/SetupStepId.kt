/*
 * Identifies each step of connector setup, from device confirmation onward.
 */
package online.telderia.floravivo.network.connectors

enum class SetupStepId {
    CONFIRM_DEVICE,
    HTTPS_TRUST,
    BACKUP_RECOVERY,
    READ_ONLY_ACCESS,
    READ_ONLY_CHECK,
    MANUAL_SECURITY_REVIEW,
}
