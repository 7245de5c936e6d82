/*
 * Holds helpers for connector replies. connectorJson decodes the bytes as strict UTF-8 and limits
 * nesting depth. It returns a single top-level JSON object, or null on any failure.
 * strictConnectorInt accepts only Int or Long values that fit in Int. protocolFailure turns a
 * response into a failure state, or null for a successful 2xx reply.
 */
package online.telderia.floravivo.network.connectors

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import org.json.JSONObject
import org.json.JSONTokener

internal const val CONNECTOR_MAX_BYTES = 131072
internal const val SYNOLOGY_DISCOVERY_PATH = "/webapi/query.cgi"

internal fun connectorJson(bytes: ByteArray): JSONObject? = runCatching {
    // Fewer than 2 bytes cannot hold "{}", and anything above the cap is refused; any exception in
    // this block yields null.
    require(bytes.size in 2..CONNECTOR_MAX_BYTES)
    val text = Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes)).toString()
    // Reject unbalanced or too deeply nested documents before parsing.
    var depth = 0
    var quoted = false
    var escaped = false
    for (character in text) {
        // Brackets inside strings are ignored, and a backslash makes the next character literal,
        // so an escaped quote does not end the string.
        if (quoted) {
            when {
                escaped -> escaped = false
                character == '\\' -> escaped = true
                character == '"' -> quoted = false
            }
        } else when (character) {
            '"' -> quoted = true
            '{', '[' -> {
                depth += 1
                require(depth <= 16)
            }
            '}', ']' -> {
                depth -= 1
                require(depth >= 0)
            }
        }
    }
    require(!quoted && depth == 0)
    // Content after the object, as in "{}x", makes nextClean return something other than the end
    // marker, and the parse fails.
    val tokener = JSONTokener(text)
    (tokener.nextValue() as? JSONObject)
        ?.also { require(tokener.nextClean() == Char.MIN_VALUE) }
}.getOrNull()

internal fun strictConnectorInt(value: Any?): Int? = when (value) {
    is Int -> value
    is Long -> value.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt()
    else -> null
}

/**
 * A state other than AVAILABLE is returned unchanged. Otherwise 302 gives REDIRECT_REFUSED, and
 * 500 or a missing status gives TRANSPORT_ERROR.
 */
internal fun ConnectorHttpResponse.protocolFailure(): ConnectorState? {
    if (state != ConnectorState.AVAILABLE) return state
    return when (status) {
        401 -> ConnectorState.AUTHENTICATION_REQUIRED
        403 -> ConnectorState.ACCESS_DENIED
        404, 405 -> ConnectorState.UNSUPPORTED
        in 300..399 -> ConnectorState.REDIRECT_REFUSED
        in 200..299 -> null
        else -> ConnectorState.TRANSPORT_ERROR
    }
}
