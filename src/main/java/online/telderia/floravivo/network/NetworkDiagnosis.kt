/*
 * Outcomes the classifier reports, with CONNECTED only when nothing else applies.
 */
package online.telderia.floravivo.network

enum class NetworkDiagnosis {
    PERMISSION_NEEDED,
    DISCONNECTED,
    DETAILS_UNAVAILABLE,
    SIGN_IN_NEEDED,
    LOCAL_ONLY,
    DNS_NOT_OBSERVED,
    NO_DEFAULT_ROUTE,
    INTERNET_NOT_VALIDATED,
    CONNECTED,
}
