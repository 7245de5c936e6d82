/*
 * Enrolls, loads and deletes one CA certificate per private-literal endpoint, keeping it as a
 * versioned JSON record under a hash of the endpoint binding. Import takes two calls: without a
 * confirmed fingerprint it only returns CONFIRMATION_REQUIRED with the SHA-256, and only a call
 * passing that same fingerprint writes the record. Import, read and remove each run their storage
 * work inside EndpointCaLocks.withKey for the endpoint's key, and import calls read from within
 * that block, so the same key is locked again while already held. Exceptions raised inside those
 * locked blocks become STORAGE_UNAVAILABLE rather than propagating.
 */
package online.telderia.floravivo.network.connectors

import android.content.Context
import online.telderia.floravivo.network.NetworkEndpoint
import org.json.JSONObject
import java.util.Base64

/**
 * nowMillis is the clock handed to every certificate parse, so validity windows are judged against
 * it.
 */
class EndpointCaStore(private val storage: EndpointCaStorage, private val nowMillis: () -> Long = System::currentTimeMillis) {
    /**
     * Builds the Android storage from the application context rather than the context passed in.
     */
    constructor(context: Context) : this(AndroidEndpointCaStorage(context.applicationContext))

    /**
     * Previews a certificate without storing it or checking any endpoint.
     */
    fun fingerprint(input: ByteArray): EndpointCaPreview = EndpointCaCertificates.fingerprint(input, nowMillis())

    fun importCa(endpoint: NetworkEndpoint, input: ByteArray, confirmedSha256: String?): EndpointCaPreview {
        // Only private-literal endpoints may hold an enrolled CA; others are refused before the
        // input is parsed.
        if (!ConnectorEndpointPolicy.isPrivateLiteral(endpoint)) return EndpointCaPreview(EndpointCaState.INVALID_ENDPOINT)
        val (state, certificate) = EndpointCaCertificates.parse(input, nowMillis())
        // A null certificate means parse rejected the input; its state is returned as is, without
        // a fingerprint.
        if (certificate == null) return EndpointCaPreview(state)
        val sha256 = EndpointCaCertificates.sha(certificate.encoded)
        // Normalises typed fingerprints, e.g. " AB:CD:EF…" becomes "abcdef…", so colon-separated
        // or uppercase forms can still match.
        val confirmed = confirmedSha256?.trim()?.replace(":","")?.lowercase()
        // Nothing is written yet; the returned SHA-256 has to come back as confirmedSha256 on a
        // second call before the CA is stored.
        if (confirmed == null) return EndpointCaPreview(EndpointCaState.CONFIRMATION_REQUIRED, sha256, certificate.notAfter.time)
        // After normalising, the confirmation must be exactly 64 lowercase hex characters and
        // equal the computed SHA-256; a mismatch returns no fingerprint.
        if (!Regex("[a-f0-9]{64}").matches(confirmed) || confirmed != sha256) return EndpointCaPreview(EndpointCaState.FINGERPRINT_MISMATCH)
        // Writing and verifying share one lock on the endpoint key, and the nested read takes that
        // same key again.
        return EndpointCaLocks.withKey(key(endpoint)) {
            try {
                val binding = EndpointCaCertificates.binding(endpoint)
                // Record layout: version 1, the endpoint binding, the SHA-256 and the DER in
                // standard Base64; read checks all four fields.
                val json = JSONObject().put("version",1).put("binding",binding).put("sha256",sha256).put("der",Base64.getEncoder().encodeToString(certificate.encoded)).toString()
                storage.write(key(endpoint), json.toByteArray(Charsets.UTF_8))
                // Read back to confirm the stored record is usable
                val stored = read(endpoint)
                // A write that does not read back as AVAILABLE with the same fingerprint is
                // reported as STORAGE_UNAVAILABLE.
                if (stored.state != EndpointCaState.AVAILABLE || stored.enrollment?.sha256 != sha256) EndpointCaPreview(EndpointCaState.STORAGE_UNAVAILABLE)
                else EndpointCaPreview(EndpointCaState.AVAILABLE, sha256, certificate.notAfter.time)
            } catch (_: Exception) { EndpointCaPreview(EndpointCaState.STORAGE_UNAVAILABLE) }
        }
    }

    /**
     * Loads the stored CA and revalidates it completely: JSON shape, version, binding, size,
     * certificate validity at the current time and the stored fingerprint.
     */
    fun read(endpoint: NetworkEndpoint): EndpointCaRead {
        if (!ConnectorEndpointPolicy.isPrivateLiteral(endpoint)) return EndpointCaRead(EndpointCaState.INVALID_ENDPOINT)
        return EndpointCaLocks.withKey(key(endpoint)) {
            try {
                // Missing bytes mean no enrollment, not an error.
                val bytes = storage.read(key(endpoint)) ?: return@withKey EndpointCaRead(EndpointCaState.NONE)
                // A null from connectorJson, meaning unreadable JSON, is reported as an invalid
                // certificate.
                val root = connectorJson(bytes) ?: return@withKey EndpointCaRead(EndpointCaState.INVALID_CERTIFICATE)
                val binding = EndpointCaCertificates.binding(endpoint)
                // A version other than 1, or a binding other than this endpoint's, yields
                // INVALID_ENDPOINT.
                if (strictConnectorInt(root.opt("version")) != 1 || root.opt("binding") != binding) return@withKey EndpointCaRead(EndpointCaState.INVALID_ENDPOINT)
                val der = root.opt("der") as? String ?: return@withKey EndpointCaRead(EndpointCaState.INVALID_CERTIFICATE)
                // Caps the Base64 text at 90,000 characters, about 67,500 decoded bytes, before
                // decoding.
                if (der.length > 90_000) return@withKey EndpointCaRead(EndpointCaState.TOO_LARGE)
                // Re-parsing against the current time means a record that was valid when stored
                // can fail here once time has moved on.
                val parsed = EndpointCaCertificates.parse(Base64.getDecoder().decode(der), nowMillis())
                val certificate = parsed.second ?: return@withKey EndpointCaRead(parsed.first)
                val sha256 = EndpointCaCertificates.sha(certificate.encoded)
                // The stored fingerprint must equal the one recomputed from the decoded DER.
                if (root.opt("sha256") != sha256) return@withKey EndpointCaRead(EndpointCaState.FINGERPRINT_MISMATCH)
                EndpointCaRead(EndpointCaState.AVAILABLE, EndpointCaEnrollment(binding, certificate, sha256))
            } catch (_: Exception) { EndpointCaRead(EndpointCaState.STORAGE_UNAVAILABLE) }
        }
    }

    /**
     * Deletes the record, then reads it back: NONE only if the key is now empty, otherwise
     * STORAGE_UNAVAILABLE.
     */
    fun remove(endpoint: NetworkEndpoint): EndpointCaState = if (!ConnectorEndpointPolicy.isPrivateLiteral(endpoint)) EndpointCaState.INVALID_ENDPOINT else EndpointCaLocks.withKey(key(endpoint)) { try { storage.remove(key(endpoint)); if (storage.read(key(endpoint)) == null) EndpointCaState.NONE else EndpointCaState.STORAGE_UNAVAILABLE } catch (_: Exception) { EndpointCaState.STORAGE_UNAVAILABLE } }
    // Storage key is the SHA-256 of the endpoint binding
    private fun key(endpoint: NetworkEndpoint) = EndpointCaCertificates.sha(EndpointCaCertificates.binding(endpoint).toByteArray())
}
