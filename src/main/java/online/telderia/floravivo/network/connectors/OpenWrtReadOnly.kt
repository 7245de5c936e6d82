/*
 * Queries an OpenWrt device over JSON-RPC, first for board details and then for its interface
 * list, and checks each reply envelope before using its payload. inspect stops on any board state
 * other than AVAILABLE. Once the board is read, any later failure returns PARTIAL with the board
 * kept and the reason in interfaceReadState. result validates one reply and maps error codes or
 * result statuses to a ConnectorState, choosing ACCESS_DENIED or AUTHENTICATION_REQUIRED by
 * whether a session was supplied.
 */
package online.telderia.floravivo.network.connectors

import org.json.JSONObject

/** JSON-RPC state reads over the supplied read-only transport. */
class OpenWrtReadOnly internal constructor(
    private val transport: ConnectorReadTransport,
) {

    /**
     * Reads the board first, then the interface list. A failed interface read still
     * returns the board as a partial observation.
     */
    suspend fun inspect(session: OpenWrtSession? = null): OpenWrtObservation {
        val boardRequest = ConnectorReadRequest(ConnectorReadOperation.OPENWRT_BOARD, session)
        // Each reply is checked against the id of its own request, so a reply carrying another
        // request's id is rejected.
        val (boardState, boardPayload) = result(transport.execute(boardRequest), boardRequest.requestId, session != null)
        if (boardState != ConnectorState.AVAILABLE || boardPayload == null) {
            // A failed board read ends here, with no board and no interface request sent.
            return OpenWrtObservation(state = boardState, authenticatedSessionSupplied = session != null)
        }

        val board = OpenWrtBoard(
            model = DeviceLabel.from(boardPayload.opt("model")),
            release = DeviceLabel.from(boardPayload.optJSONObject("release")?.opt("version")),
            kernel = DeviceLabel.from(boardPayload.opt("kernel")),
        )

        val interfaceRequest = ConnectorReadRequest(ConnectorReadOperation.OPENWRT_INTERFACES, session)
        val (interfaceState, interfacePayload) = result(
            transport.execute(interfaceRequest), interfaceRequest.requestId, session != null,
        )
        if (interfaceState != ConnectorState.AVAILABLE || interfacePayload == null) {
            return OpenWrtObservation(
                state = ConnectorState.PARTIAL,
                board = board,
                interfaceReadState = interfaceState,
                authenticatedSessionSupplied = session != null,
            )
        }

        // A missing or non-array interface field counts as a malformed reply, not as an empty
        // list.
        val raw = interfacePayload.optJSONArray("interface")
            ?: return OpenWrtObservation(
                state = ConnectorState.PARTIAL,
                board = board,
                interfaceReadState = ConnectorState.INVALID_RESPONSE,
                authenticatedSessionSupplied = session != null,
            )
        // Lists longer than 64 entries are rejected whole rather than cut short, and exactly 64 is
        // accepted.
        if (raw.length() > 64) {
            return OpenWrtObservation(
                state = ConnectorState.PARTIAL,
                board = board,
                interfaceReadState = ConnectorState.RESPONSE_TOO_LARGE,
                authenticatedSessionSupplied = session != null,
            )
        }

        val interfaces = ArrayList<OpenWrtInterface>(raw.length())
        for (index in 0 until raw.length()) {
            val item = raw.optJSONObject(index)
            val name = DeviceLabel.from(item?.opt("interface"))
            // One entry that is not an object or has no usable name discards the whole list, so a
            // partly valid array returns no interfaces.
            if (item == null || name == null) {
                return OpenWrtObservation(
                    state = ConnectorState.PARTIAL,
                    board = board,
                    interfaceReadState = ConnectorState.INVALID_RESPONSE,
                    authenticatedSessionSupplied = session != null,
                )
            }
            interfaces += OpenWrtInterface(
                name = name,
                up = item.opt("up") as? Boolean,
                available = item.opt("available") as? Boolean,
                proto = DeviceLabel.from(item.opt("proto")),
            )
        }
        return OpenWrtObservation(
            state = ConnectorState.AVAILABLE,
            board = board,
            interfaces = interfaces,
            interfaceReadState = ConnectorState.AVAILABLE,
            authenticatedSessionSupplied = session != null,
        )
    }

    private fun result(response: ConnectorHttpResponse, id: Int, supplied: Boolean): Pair<ConnectorState, JSONObject?> {
        // A transport failure takes precedence over anything in the body.
        response.protocolFailure()?.let { return it to null }
        val root = connectorJson(response.bytes)?.takeIf { it.opt("jsonrpc") == "2.0" }
            ?: return ConnectorState.INVALID_RESPONSE to null
        // Rejects a mismatched id, and any envelope that has both error and result or neither of
        // them.
        if (strictConnectorInt(root.opt("id")) != id || root.has("error") == root.has("result")) {
            return ConnectorState.INVALID_RESPONSE to null
        }
        val error = root.optJSONObject("error")
        if (root.has("error")) {
            if (error == null) return ConnectorState.INVALID_RESPONSE to null
            if (error.opt("message") !is String) return ConnectorState.INVALID_RESPONSE to null
            // -32601 is the JSON-RPC method-not-found code. A code with no match, or a code that
            // is not an integer, counts as malformed.
            val mapped = when (strictConnectorInt(error.opt("code"))) {
                -32601, -32000 -> ConnectorState.UNSUPPORTED
                -32002 -> if (supplied) ConnectorState.ACCESS_DENIED else ConnectorState.AUTHENTICATION_REQUIRED
                -32001 -> ConnectorState.AUTHENTICATION_REQUIRED
                -32003 -> ConnectorState.TIMED_OUT
                else -> ConnectorState.INVALID_RESPONSE
            }
            return mapped to null
        }
        val result = root.optJSONArray("result") ?: return ConnectorState.INVALID_RESPONSE to null
        val status = strictConnectorInt(result.opt(0)) ?: return ConnectorState.INVALID_RESPONSE to null
        // The result must be [status] or [status, object], and status 0 also needs the object. So
        // [0] is invalid, while [6] maps by the session flag.
        if (result.length() !in 1..2 || (result.length() == 2 && result.optJSONObject(1) == null) ||
            (status == 0 && result.length() != 2)
        ) return ConnectorState.INVALID_RESPONSE to null
        return when (status) {
            0 -> result.optJSONObject(1)?.let { ConnectorState.AVAILABLE to it }
                ?: (ConnectorState.INVALID_RESPONSE to null)
            3, 4 -> ConnectorState.UNSUPPORTED to null
            6 -> (if (supplied) ConnectorState.ACCESS_DENIED else ConnectorState.AUTHENTICATION_REQUIRED) to null
            7 -> ConnectorState.TIMED_OUT to null
            8 -> ConnectorState.UNSUPPORTED to null
            else -> ConnectorState.INVALID_RESPONSE to null
        }
    }
}
