/*
 * Describes one read that a connector performs and renders it for HTTP. The Synology query is a
 * GET to the discovery path with fixed query parameters. Both OpenWrt reads are POSTs to the ubus
 * path with a JSON-RPC call body. A transport calls toHttpUrl with the target host and port, then
 * body for the payload.
 */
package online.telderia.floravivo.network.connectors

import okhttp3.HttpUrl
import org.json.JSONArray
import org.json.JSONObject

internal class ConnectorReadRequest(
    val operation: ConnectorReadOperation,
    private val session: OpenWrtSession? = null,
) {
    val path: String get() = if (operation == ConnectorReadOperation.SYNOLOGY_API_INFO) {
        SYNOLOGY_DISCOVERY_PATH
    } else {
        UBUS_PATH
    }

    val httpMethod: String
        get() = if (operation == ConnectorReadOperation.SYNOLOGY_API_INFO) "GET" else "POST"

    /**
     * This is the JSON-RPC id: 2 for the interface dump and 1 for the other reads.
     */
    val requestId: Int get() = if (operation == ConnectorReadOperation.OPENWRT_INTERFACES) 2 else 1

    /**
     * The scheme is always https, and parameters are added in the map's insertion order, which
     * linkedMapOf keeps.
     */
    internal fun toHttpUrl(host: String, port: Int): HttpUrl = HttpUrl.Builder()
        .scheme("https")
        .host(host)
        .port(port)
        .encodedPath(path)
        .apply { queryParameters().forEach { (key, value) -> addQueryParameter(key, value) } }
        .build()

    fun queryParameters(): Map<String, String> =
        if (operation == ConnectorReadOperation.SYNOLOGY_API_INFO) linkedMapOf(
            "api" to "SYNO.API.Info",
            "version" to "1",
            "method" to "query",
            "query" to "SYNO.API.Auth,SYNO.FileStation.Info,SYNO.FileStation.List",
        ) else emptyMap()

    internal fun body(): String? {
        if (operation == ConnectorReadOperation.SYNOLOGY_API_INFO) return null
        // The Synology branch cannot be reached after the early return, but it keeps the when
        // exhaustive.
        val (ubusObject, method) = when (operation) {
            ConnectorReadOperation.OPENWRT_BOARD -> "system" to "board"
            ConnectorReadOperation.OPENWRT_INTERFACES -> "network.interface" to "dump"
            ConnectorReadOperation.SYNOLOGY_API_INFO ->
                error("Unsupported operation")
        }
        // Without a session, 32 zeros are sent as the token. The params are the token, the object,
        // the method and an empty argument object, for example [token, "system", "board", {}].
        return JSONObject()
            .put("jsonrpc", "2.0")
            .put("id", requestId)
            .put("method", "call")
            .put(
                "params",
                JSONArray()
                    .put(session?.value ?: "0".repeat(32))
                    .put(ubusObject)
                    .put(method)
                    .put(JSONObject()),
            )
            .toString()
    }

    override fun toString(): String = "ConnectorReadRequest($operation)"
}

private const val UBUS_PATH = "/ubus"
