/*
 * Lists the outcomes a connector can report, from full or partial availability to authentication,
 * TLS, network, redirect and response failures.
 */
package online.telderia.floravivo.network.connectors

enum class ConnectorState {
    AVAILABLE,
    PARTIAL,
    AUTHENTICATION_REQUIRED,
    ACCESS_DENIED,
    UNSUPPORTED,
    CERTIFICATE_PROBLEM,
    TLS_FAILED,
    OUTSIDE_SELECTED_LAN,
    NETWORK_UNAVAILABLE,
    PERMISSION_DENIED,
    TIMED_OUT,
    TRANSPORT_ERROR,
    REDIRECT_REFUSED,
    RESPONSE_TOO_LARGE,
    INVALID_RESPONSE,
}
