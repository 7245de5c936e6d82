/*
 * Lists the outcomes a connector read can be reported as.
 */
package online.telderia.floravivo.network.connectors

enum class ConnectorEvidenceFinding {
    READS_COMPLETED_SECURITY_NOT_ASSESSED,
    SIGN_IN_REQUIRED,
    ACCESS_REFUSED,
    CERTIFICATE_VERIFICATION_FAILED,
    TLS_NOT_ESTABLISHED,
    UNSUPPORTED_PROTOCOL,
    INCOMPLETE_OBSERVATION,
}
