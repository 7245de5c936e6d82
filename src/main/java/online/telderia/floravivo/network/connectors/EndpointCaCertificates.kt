/*
 * Checks that user-supplied bytes hold a single well-formed, currently valid CA certificate in PEM
 * or DER form. fingerprint runs parse and returns a preview with a lowercase hex SHA-256 of the
 * encoding and the expiry in milliseconds, both null on failure. binding builds one endpoint's
 * scope, TLS, host and port string.
 */
package online.telderia.floravivo.network.connectors

import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateFactory
import java.security.cert.CertificateNotYetValidException
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date

import online.telderia.floravivo.network.NetworkEndpoint

object EndpointCaCertificates {
    /**
     * Inputs above 64 KiB are rejected before any decoding.
     */
    const val MAX_INPUT_BYTES: Int = 64 * 1024

    fun fingerprint(input: ByteArray, nowMillis: Long = System.currentTimeMillis()): EndpointCaPreview {
        val (state, certificate) = parse(input, nowMillis)
        return EndpointCaPreview(state, certificate?.let { sha(it.encoded) }, certificate?.notAfter?.time)
    }

    internal fun parse(input: ByteArray, nowMillis: Long): Pair<EndpointCaState, X509Certificate?> {
        if (input.size > MAX_INPUT_BYTES) return EndpointCaState.TOO_LARGE to null
        if (input.isEmpty()) return EndpointCaState.INVALID_CERTIFICATE to null
        val bytes = try {
            // A leading dash or whitespace byte selects the PEM path; anything else goes to the
            // parser as raw DER.
            if (input.first() == '-'.code.toByte() || input.first().toInt().toChar().isWhitespace()) {
                val text = String(input, Charsets.US_ASCII).trim()
                // matchEntire on the trimmed text accepts exactly one certificate block with
                // nothing around it.
                val match = Regex("-----BEGIN CERTIFICATE-----\\s*([A-Za-z0-9+/=\\r\\n\\t ]+)\\s*-----END CERTIFICATE-----")
                    .matchEntire(text) ?: return EndpointCaState.INVALID_CERTIFICATE to null
                Base64.getDecoder().decode(match.groupValues[1].filterNot { it.isWhitespace() })
            } else input
        } catch (_: Exception) { return EndpointCaState.INVALID_CERTIFICATE to null }
        return try {
            val stream = ByteArrayInputStream(bytes)
            val parsed = CertificateFactory.getInstance("X.509").generateCertificate(stream) as? X509Certificate
                ?: return EndpointCaState.INVALID_CERTIFICATE to null
            // Leftover bytes, such as a second appended certificate, or a re-encoding that differs
            // from the input are rejected.
            if (stream.available() != 0 || !parsed.encoded.contentEquals(bytes)) return EndpointCaState.INVALID_CERTIFICATE to null
            // getBasicConstraints is -1 for non-CA certificates, and a key usage that is present
            // must set keyCertSign, bit 5.
            if (parsed.basicConstraints < 0 || parsed.keyUsage?.let { it.size <= 5 || !it[5] } == true) {
                return EndpointCaState.NOT_A_CA to null
            }
            // Throws for expired or not-yet-valid certificates, and the catches below map these to
            // their own states.
            parsed.checkValidity(Date(nowMillis))
            EndpointCaState.AVAILABLE to parsed
        } catch (_: CertificateExpiredException) { EndpointCaState.EXPIRED to null }
        catch (_: CertificateNotYetValidException) { EndpointCaState.NOT_YET_VALID to null }
        catch (_: Exception) { EndpointCaState.INVALID_CERTIFICATE to null }
    }

    internal fun sha(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    internal fun binding(endpoint: NetworkEndpoint): String =
        "endpoint-ca-v1|${endpoint.scope}|${endpoint.tls}|${endpoint.host}|${endpoint.port}"
}
