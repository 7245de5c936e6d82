/*
 * Maps a connector read state to the finding reported as evidence.
 */
package online.telderia.floravivo.network.connectors

internal object ConnectorEvidenceClassifier {
    /**
     * Any other state, such as REDIRECT_REFUSED or TRANSPORT_ERROR, becomes
     * INCOMPLETE_OBSERVATION. AVAILABLE means only that the reads finished.
     */
    fun classify(state: ConnectorState): ConnectorEvidenceFinding = when (state) {
        ConnectorState.AVAILABLE -> ConnectorEvidenceFinding.READS_COMPLETED_SECURITY_NOT_ASSESSED
        ConnectorState.AUTHENTICATION_REQUIRED -> ConnectorEvidenceFinding.SIGN_IN_REQUIRED
        ConnectorState.ACCESS_DENIED -> ConnectorEvidenceFinding.ACCESS_REFUSED
        ConnectorState.CERTIFICATE_PROBLEM -> ConnectorEvidenceFinding.CERTIFICATE_VERIFICATION_FAILED
        ConnectorState.TLS_FAILED -> ConnectorEvidenceFinding.TLS_NOT_ESTABLISHED
        ConnectorState.UNSUPPORTED -> ConnectorEvidenceFinding.UNSUPPORTED_PROTOCOL
        else -> ConnectorEvidenceFinding.INCOMPLETE_OBSERVATION
    }
}
