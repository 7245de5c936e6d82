/*
 * Builds the fixed setup checklist for a connector product. forProduct chooses the adapter
 * availability and the product-specific read-only access text. It then returns a plan of six steps
 * in a fixed order, and the other five instructions are identical for every product. Each step
 * keeps its default evidence, because none is passed here.
 */
package online.telderia.floravivo.network.connectors

object ConnectorSetupPlans {
    fun forProduct(product: ConnectorProduct): ConnectorSetupPlan {
        // TRUENAS alone gets guided setup only; every other product is marked as having an
        // implemented read-only adapter.
        val availability =
            if (product == ConnectorProduct.TRUENAS) {
                ConnectorAdapterAvailability.GUIDED_SETUP_ONLY
            } else {
                ConnectorAdapterAvailability.IMPLEMENTED_READ_ONLY
            }
        val access =
            when (product) {
                ConnectorProduct.OPENWRT -> "Provision a short-lived rpcd session with ACL access only to system.board and network.interface.dump. Enter its session token locally; Flora has no password-login or ACL-changing API."
                ConnectorProduct.SYNOLOGY_DSM -> "The API capability query needs no login. Additional NAS account or file access is not implemented; manage it in DSM."
                ConnectorProduct.TRUENAS -> "Open the appliance's own /api/docs/ and verify its exact version and read-only RBAC. TrueNAS25.04+ uses versioned WebSocket JSON-RPC. This version of Flora has no TrueNAS wire adapter."
            }
        return ConnectorSetupPlan(
            product = product,
            adapterAvailability = availability,
            steps =
                listOf(
                    ConnectorSetupStep(SetupStepId.CONFIRM_DEVICE, "Confirm the exact device, firmware version, current LAN and HTTPS IP address. No scan or public endpoint is used."),
                    ConnectorSetupStep(SetupStepId.HTTPS_TRUST, "Use a server certificate with this exact IP subject alternative name. If its CA is private, explicitly enroll that CA and confirm its SHA-256 for this endpoint only; never disable identity verification."),
                    ConnectorSetupStep(SetupStepId.BACKUP_RECOVERY, "In the device's own administration interface, verify a current backup and a recovery route before changing anything."),
                    ConnectorSetupStep(SetupStepId.READ_ONLY_ACCESS, access),
                    ConnectorSetupStep(SetupStepId.READ_ONLY_CHECK, "Choose a read-only check explicitly. A failed or unsupported check is not proof of a security flaw."),
                    ConnectorSetupStep(SetupStepId.MANUAL_SECURITY_REVIEW, "Review updates, administrator access, remote exposure, guest/IoT separation, shares, backups and recovery in the official device UI. Flora has made no configuration changes."),
                ),
        )
    }
}
