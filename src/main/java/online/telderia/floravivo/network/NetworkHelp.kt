/*
 * Turns network snapshots and discovery results into plain-language guidance strings and changes
 * no settings. diagnose starts with the snapshot summary and adds one sentence per classified
 * diagnosis. It then adds optional VPN and Wi-Fi quality notes and always ends with the same
 * closing sentence. securityReview appends a fixed checklist to the summary. discovery picks its
 * message from the read state and lists services only when discovery was available.
 */
package online.telderia.floravivo.network

/** Explanatory, non-mutating guidance. It never suggests sending passwords to Flora. */
object NetworkHelp {
    fun diagnose(snapshot: NetworkSnapshot): String = buildString {
        append(snapshot.summary()).append(' ')
        // Sentences follow the order the classifier returns. Because the when has no else branch,
        // adding a NetworkDiagnosis value stops this from compiling until it has a sentence.
        NetworkDiagnosticClassifier.classify(snapshot).forEach { diagnosis ->
            append(when (diagnosis) {
                NetworkDiagnosis.PERMISSION_NEEDED -> "Open Android app permissions to check access, then try again. "
                NetworkDiagnosis.DISCONNECTED -> "Check whether Wi-Fi is enabled and joined to the intended access point. "
                NetworkDiagnosis.DETAILS_UNAVAILABLE -> "Some link details could not be read; I cannot infer the missing route or DNS configuration. "
                NetworkDiagnosis.SIGN_IN_NEEDED -> "Use Android's sign-in notification for this network before testing internet access. "
                NetworkDiagnosis.LOCAL_ONLY -> "Local devices may still be reachable even without an internet route. "
                NetworkDiagnosis.DNS_NOT_OBSERVED -> "No DNS server appeared in this link snapshot; check DHCP or your network's DNS settings before changing them. "
                NetworkDiagnosis.NO_DEFAULT_ROUTE -> "No default route appeared in this link snapshot; compare the router's DHCP gateway setting with this phone. "
                NetworkDiagnosis.INTERNET_NOT_VALIDATED -> "This does not identify an ISP fault: a portal, DNS issue, VPN or upstream outage could explain it. "
                NetworkDiagnosis.CONNECTED -> "No connection-layer fault was visible in this snapshot. A specific service may still have its own problem. "
            })
        }
        if (snapshot.vpn) append("A VPN is active on this connection and may affect local-device visibility or DNS. ")
        // Each quality field is optional, and a missing field adds nothing. With no quality
        // object, no signal details appear at all.
        snapshot.wifi.quality?.let { quality ->
            quality.rssiDbm?.let { append("Wi-Fi signal is $it dBm. ") }
            quality.frequencyMhz?.let { append("The radio frequency is $it MHz. ") }
            quality.linkSpeedMbps?.let { append("The reported link rate is $it Mbps; this is not a measured internet speed. ") }
        }
        // Because this closing sentence is always appended, the result is never just the summary.
        append("I have not changed the router or network settings.")
    }

    /** Generic router, NAS and device review. */
    fun securityReview(snapshot: NetworkSnapshot): String = buildString {
        append(snapshot.summary()).append(' ')
        append(
            "This is a guided review, not a completed security assessment. " +
                "In your router's administration page, check its supported firmware and updates, " +
                "a unique administrator password, WPA3 or WPA2-AES Wi-Fi protection, WPS, " +
                "remote administration and any port-forwarding or UPnP rules. " +
                "Compare the router's client list with devices you recognise; names and discovery " +
                "replies alone do not identify an intruder. Keep guest and IoT devices separate " +
                "where supported. For a NAS, review accounts, share permissions, remote exposure, " +
                "updates and a backup with a tested restore. " +
                "Save a configuration backup and recovery route before changes. " +
                "Use Routers & NAS in Setup for supported read-only checks. " +
                "I have not verified these settings or changed them.",
        )
    }

    /**
     * The when must cover every NetworkReadState value, and only AVAILABLE reports services or
     * caveats.
     */
    fun discovery(result: NetworkDiscoveryResult): String = when (result.state) {
        NetworkReadState.NO_NETWORK ->
            "There is no active network. Join the intended home Wi-Fi or Ethernet network first."
        NetworkReadState.PERMISSION_DENIED ->
            "Android denied local discovery. Check the app's nearby-network permissions where supported."
        NetworkReadState.UNAVAILABLE ->
            "Local discovery wasn't available on this connection. Use the intended Wi-Fi or Ethernet network; a VPN may hide it."
        NetworkReadState.AVAILABLE -> buildString {
            if (result.services.isEmpty()) {
                append("No requested service advertised itself during this short check. ")
            } else {
                // The count is the full list size, but only the first 12 services are named. With
                // 15 services, the text says 15 and lists 12.
                append("I observed ${result.services.size} advertised services: ")
                // Addresses are joined with the default ", " separator after " at ", and an empty
                // address list adds nothing after the type.
                append(result.services.take(12).joinToString("; ") { service ->
                    "${service.name} (${service.type})${service.addresses.takeIf { it.isNotEmpty() }?.joinToString(prefix = " at ") ?: ""}"
                })
                append(". ")
            }
            // These three caveats are independent, so any combination of them can appear.
            if (!result.addressResolutionSupported) append("This Android version provides service names here; addresses were not resolved by this check. ")
            if (!result.networkBound) append("The platform could not bind this browse to one selected network. ")
            if (result.failedTypes.isNotEmpty()) append("Some service types could not be checked. ")
            // Coverage text is appended last, exactly as supplied.
            append(result.coverage)
        }
    }
}
