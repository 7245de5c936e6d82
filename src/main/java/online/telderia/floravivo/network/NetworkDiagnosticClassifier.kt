/*
 * Maps a snapshot to a list of diagnoses. A permission, no-network or unreadable state, or a
 * captive portal, yields a single entry. Otherwise independent checks accumulate entries, and
 * CONNECTED is returned only when none apply.
 */
package online.telderia.floravivo.network

internal object NetworkDiagnosticClassifier {
    fun classify(snapshot: NetworkSnapshot): List<NetworkDiagnosis> = when (snapshot.state) {
        NetworkReadState.PERMISSION_DENIED -> listOf(NetworkDiagnosis.PERMISSION_NEEDED)
        NetworkReadState.NO_NETWORK -> listOf(NetworkDiagnosis.DISCONNECTED)
        NetworkReadState.UNAVAILABLE -> listOf(NetworkDiagnosis.DETAILS_UNAVAILABLE)
        else -> when {
            snapshot.captivePortal == true -> listOf(NetworkDiagnosis.SIGN_IN_NEEDED)
            else -> buildList {
                if (snapshot.hasInternetCapability == false) add(NetworkDiagnosis.LOCAL_ONLY)
                // DNS and default-route checks run only when link details were read, so missing
                // details are not misreported as missing DNS or routes.
                if (snapshot.linkDetailsState != NetworkReadState.AVAILABLE) {
                    add(NetworkDiagnosis.DETAILS_UNAVAILABLE)
                } else {
                    if (snapshot.dnsServers.isEmpty()) add(NetworkDiagnosis.DNS_NOT_OBSERVED)
                    if (snapshot.routes.none(NetworkRoute::isDefault)) add(NetworkDiagnosis.NO_DEFAULT_ROUTE)
                }
                // An unknown internet capability is treated as possibly online. For example,
                // capability null and validated null give INTERNET_NOT_VALIDATED.
                if (snapshot.hasInternetCapability != false && snapshot.validated != true) {
                    add(NetworkDiagnosis.INTERNET_NOT_VALIDATED)
                }
            }.ifEmpty { listOf(NetworkDiagnosis.CONNECTED) }
        }
    }
}
