/*
 * Lists the models a cloud provider offers and turns its JSON catalog into Model entries with
 * optional prices per million tokens. fetch checks the provider and key first. fetchFrom then
 * makes one blocking GET with a whole-call deadline and a size cap, and passes the body to
 * parseModels. parseChatGpt reads a different catalog shape built around a `models` array. The
 * lower methods report failure with IOException, and fetch reports it as a failed Result.
 */
package online.telderia.floravivo.byok

import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Fetches and parses provider model catalogs. */
object ModelCatalog {
    data class Model(val id: String, val name: String?, val inPerM: Double?, val outPerM: Double?) {
        val free get() = inPerM == 0.0 && outPerM == 0.0

        val priceLine get() =
            if (inPerM == null || outPerM == null) null
            else if (free) "Free"
            else "${money(inPerM)} in · ${money(outPerM)} out per million tokens"

        /**
         * Prices of at least one dollar get two decimals. Smaller prices get three decimals with
         * one trailing zero dropped, so 0.25 becomes "0.250", then "$0.25". A tiny positive price
         * such as 0.0004 formats as "0.000", then "0.00", and is shown as "$0.001" rather than
         * looking free.
         */
        private fun money(v: Double) =
            if (v >= 1.0) "$" + "%.2f".format(Locale.US, v)
            else "$" + "%.3f".format(Locale.US, v).let { if (it.endsWith("0")) it.dropLast(1) else it }
                .let { if (it == "0.00" && v > 0.0) "0.001" else it }
    }
    const val TOO_LARGE = "catalog too large"
    const val CALL_TIMEOUT_SECONDS = 30L
    const val MAX_CATALOG_BYTES = 8_000_000L

    /**
     * Redirects are not followed, so fetchFrom treats a 3xx reply as a failed HTTP status.
     */
    internal val http: okhttp3.OkHttpClient by lazy {
        okhttp3.OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .callTimeout(CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .followRedirects(false).followSslRedirects(false)
            .build()
    }

    fun endpoint(p: CloudProvider, customBase: String? = null) = p.modelsUrl(customBase)

    /**
     * OpenRouter is exempt, so its catalog can be fetched with a blank key.
     */
    fun needsKey(p: CloudProvider) = p.needsKey && p != CloudProvider.OPENROUTER

    /** Keeps only entries whose `visibility` is "list" and whose slug is well-formed. */
    @Throws(IOException::class)
    fun parseChatGpt(body: String): List<Model> {
        val data = try { JSONObject(body).optJSONArray("models") }
            catch (e: org.json.JSONException) { throw java.io.IOException("bad catalog") }
            ?: throw java.io.IOException("bad catalog")
        val out = LinkedHashMap<String, Model>() // first slug wins
        // At most 3000 entries are examined. Unlike parseModels, an empty result is an error here.
        for (i in 0 until minOf(data.length(), 3000)) {
            val obj = data.optJSONObject(i) ?: continue
            val id = obj.optString("slug").trim()
            if (obj.optString("visibility") != "list") continue
            if (!Regex("[A-Za-z0-9_./:-]{1,200}").matches(id)) continue
            out.putIfAbsent(id, Model(id, obj.optString("display_name").trim().take(200)
                .ifBlank { null }, null, null))
        }
        if (out.isEmpty()) throw java.io.IOException("no models")
        return out.values.toList()
    }

    fun fetch(p: CloudProvider, key: String, customBase: String? = null): Result<List<Model>> = runCatching {
        // The checks run in order: subscription providers, then a missing required key, then a
        // malformed key. Each failed check throws IllegalStateException, which runCatching turns
        // into a failed Result carrying the message.
        check(!p.subscription) { "sign in" }
        check(!needsKey(p) || key.isNotBlank()) { "no key" }
        check(key.isBlank() || CredentialHeader.valid(key)) { "bad key" }
        if (p.custom) {
            check(!customBase.isNullOrBlank()) { "no address" }
        }
        fetchFrom(p, key, endpoint(p, customBase))
    }

    internal fun request(p: CloudProvider, key: String, url: String) = Request.Builder().url(url).apply {
        if (key.isNotBlank() && p != CloudProvider.OPENROUTER) header("Authorization", "Bearer $key")
        // Anthropic receives the key in x-api-key, and also as a Bearer token whenever the key is
        // not blank.
        if (p == CloudProvider.ANTHROPIC) { header("x-api-key", key); header("anthropic-version", "2023-06-01") }
    }.get().build()

    /** Blocking. Empty list when a successful response has no body. */
    @Throws(IOException::class)
    internal fun fetchFrom(p: CloudProvider, key: String, url: String, client: okhttp3.OkHttpClient = http): List<Model> =
        WholeCall.bound(client.newCall(request(p, key, url)), TimeUnit.SECONDS.toMillis(CALL_TIMEOUT_SECONDS))
            .execute()
            .use { resp ->
                if (!resp.isSuccessful) throw java.io.IOException("HTTP ${resp.code}")
                val body = resp.body
                if (body == null) emptyList()
                else {
                    // contentLength is -1 when the length is unknown, so the second test buffers
                    // up to MAX_CATALOG_BYTES + 1 bytes. It is true only when that many bytes
                    // arrive, which means the body is over the cap.
                    if (body.contentLength() > MAX_CATALOG_BYTES ||
                        body.source().request(MAX_CATALOG_BYTES + 1)
                    ) throw java.io.IOException(TOO_LARGE)
                    parseModels(body.string())
                }
            }

    fun parseModels(body: String): List<Model> {
        // Malformed JSON or a missing `data` array gives an empty list, not an exception.
        val data = runCatching { JSONObject(body).optJSONArray("data") }.getOrNull() ?: return emptyList()
        val out = LinkedHashMap<String, Model>() // first wins
        for (i in 0 until data.length()) {
            val obj = data.optJSONObject(i) ?: continue
            val id = obj.optString("id").trim()
            if (id.isEmpty() || id in out) continue
            // Only models whose stated output modalities are text alone are kept.
            val outMod = obj.optJSONObject("architecture")?.optJSONArray("output_modalities")
            // Entries that state no output modalities are kept.
            if (outMod != null && (outMod.length() != 1 || outMod.optString(0) != "text")) continue
            val pricing = obj.optJSONObject("pricing")
            out[id] = Model(id, obj.optString("name").trim().ifEmpty { null },
                    perM(pricing, "prompt"), perM(pricing, "completion"))
        }
        return out.values.sortedBy { it.id }
    }

    /** Per-token price strings become per-million prices; "0" means free. */
    private fun perM(obj: JSONObject?, key: String): Double? =
        obj?.optString(key)?.toDoubleOrNull()?.takeIf { it >= 0 }?.times(1_000_000)

    /**
     * Returns the distinct non-blank ids in sorted order. Unlike parseModels, it applies no
     * modality filter and no pricing.
     */
    fun parse(body: String): List<String> { return (runCatching { JSONObject(body).optJSONArray("data") }
            .getOrNull() ?: return emptyList())
            .let { data -> (0 until data.length()).mapNotNull {
                    (data.optJSONObject(it)?.optString("id") ?: "").trim().takeIf(String::isNotEmpty) }
                .toSortedSet().toList() } }
}
