/*
 * Keeps a cached list of text-only OpenRouter models with their token prices, and turns changes in
 * that list into short spoken-style messages. A call to refresh downloads and filters the catalog
 * with parse. It then compares the result with the cached list using changes, and stores the new
 * list, the check time and any message in one preferences commit. refresh calls are serialized on
 * a lock shared by all instances. schedule registers a persisted periodic job. mayAnnounce gates
 * when a pending message may be announced.
 */
package online.telderia.floravivo

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BrainNews(context: Context) {
    /**
     * input and output are USD per million tokens, because parse multiplies the per-token price by
     * 1,000,000: a prompt price of "0.0000005" becomes 0.5.
     */
    data class Offer(val id: String, val input: Double, val output: Double, val vision: Boolean) {
        val free: Boolean get() = input == 0.0 && output == 0.0
        /**
         * Sum of both prices, used as the primary sort key, so zero-price models sort first.
         */
        val score get() = input + output
    }

    private val prefs = context.applicationContext.getSharedPreferences("flora_model_news", Context.MODE_PRIVATE)
    /**
     * The default comes from the current edition, and the setter uses a synchronous commit.
     */
    var enabled: Boolean
        get() = prefs.getBoolean("enabled", Edition.current.brainNewsDefault)
        set(value) { prefs.edit().putBoolean("enabled", value).commit() }
    val checkedAt get() = prefs.getLong("checked", 0L)
    /**
     * An empty string means there is nothing to announce, which is the state markRead restores.
     */
    val pending get() = prefs.getString("pending", "").orEmpty()
    fun markRead() { prefs.edit().putString("pending", "").commit() }
    /**
     * Malformed stored JSON yields an empty list, which changes then treats as a first check.
     */
    fun cached() = runCatching { decode(prefs.getString("offers", "[]").orEmpty()) }.getOrDefault(emptyList())

    /**
     * Failures come back inside the Result rather than being thrown. stillActive is consulted only
     * after the download, so a cancelled run writes nothing.
     */
    fun refresh(force: Boolean = false, stillActive: () -> Boolean = { true }): Result<List<Offer>> = synchronized(LOCK) { runCatching {
        // A checkedAt of 0 means never checked, so the first unforced call always fetches.
        if (!force && (!enabled || System.currentTimeMillis() - checkedAt < INTERVAL_MS)) return@runCatching cached()
        val offers = http.newCall(Request.Builder().url(CATALOG_URL).get().build()).execute().use {
            if (!it.isSuccessful) throw IOException("Catalog HTTP ${it.code}")
            val body = it.body ?: throw IOException("No catalog")
            val source = body.source()
            // A declared length over 8,000,000 bytes is rejected. request(8_000_001) returns true
            // only if that many bytes can be buffered, so bodies of unknown length are capped too.
            if (body.contentLength() > 8_000_000 || source.request(8_000_001)) throw IOException("Catalog too large")
            parse(source.readUtf8())
        }
        // An empty parse fails the refresh and leaves the cached list as it was.
        if (offers.isEmpty()) throw IOException("No usable text models")
        if (!stillActive()) throw IOException("Cancelled")
        val message = changes(cached(), offers)
        val edit = prefs.edit().putString("offers", encode(offers)).putLong("checked", System.currentTimeMillis())
        // A blank message leaves any earlier unread pending message in place instead of clearing
        // it.
        if (message.isNotBlank()) edit.putString("pending", message)
        if (!edit.commit()) throw IOException("Catalog could not be saved")
        offers
    } }

    companion object {
        const val CATALOG_URL = "https://openrouter.ai/api/v1/models"
        /**
         * 2 × 60 × 60 × 1000 = 7,200,000 ms. The same value is the job period.
         */
        const val INTERVAL_MS: Long = 2 * 60 * 60 * 1000
        private val LOCK = Any()
        /**
         * With redirects off, a 3xx answer is not isSuccessful, so refresh fails on it.
         */
        private val http by lazy { OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).callTimeout(25, TimeUnit.SECONDS).followRedirects(false).build() }

        fun schedule(context: Context) {
            val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
            // When the feature is disabled, the periodic job is cancelled instead of scheduled.
            if (!BrainNews(context).enabled) return scheduler.cancel(JOB_ID)
            // An already pending job is kept, so repeated calls do not replace it.
            if (scheduler.getPendingJob(JOB_ID) != null) return
            val job = JobInfo.Builder(JOB_ID, ComponentName(context, BrainNewsJob::class.java)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setPeriodic(INTERVAL_MS, 30 * 60 * 1000L).build()
            scheduler.schedule(job)
        }

        fun parse(raw: String): List<Offer> {
            val data = JSONObject(raw).optJSONArray("data") ?: return emptyList()
            val offers = ArrayList<Offer>()
            // At most 3,000 catalog rows are examined. Rows that are not objects are skipped.
            for (i in 0 until minOf(data.length(), 3000)) {
                val row = data.optJSONObject(i) ?: continue
                val id = row.optString("id")
                if (!Regex("[A-Za-z0-9_./:-]{1,150}").matches(id)) continue
                val architecture = row.optJSONObject("architecture") ?: continue
                val outputs = architecture.optJSONArray("output_modalities") ?: continue
                // Only models whose sole output modality is text are kept.
                if (outputs.length() != 1 || outputs.optString(0) != "text") continue
                val pricing = row.optJSONObject("pricing") ?: continue
                // Prices arrive as strings. A non-numeric, NaN, infinite or negative value drops
                // the row.
                val input = pricing.optString("prompt").toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0 } ?: continue
                val output = pricing.optString("completion").toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0 } ?: continue
                // Any listed surcharge that is not exactly zero disqualifies the model.
                if (listOf("request", "image", "audio", "web_search", "internal_reasoning").any { pricing.has(it) && pricing.optString(it).toDoubleOrNull() != 0.0 }) continue
                val inputs = architecture.optJSONArray("input_modalities")
                // A model without input_modalities is treated as having no vision.
                val vision = inputs?.let { array -> (0 until array.length()).any { array.optString(it) == "image" } } ?: false
                offers += Offer(id, input * 1_000_000, output * 1_000_000, vision)
            }
            // For duplicate ids the first row wins. Ties in score are ordered by id.
            return offers.distinctBy { it.id }.sortedWith(compareBy<Offer> { it.score }.thenBy { it.id })
        }

        fun changes(old: List<Offer>, fresh: List<Offer>): String {
            if (old.isEmpty()) return "I checked the live model catalog. ${fresh.count { it.free }} text models currently have zero token prices on OpenRouter. Ask which models are free to see options."
            val oldById = old.associateBy { it.id }
            // Covers both brand-new free models and models that were priced before and now cost
            // zero.
            val newFree = fresh.filter { it.free && oldById[it.id]?.free != true }
            val vanished = old.filter { it.free && fresh.none { f -> f.id == it.id && f.free } }
            // Newly free models take precedence, so a single message never reports both kinds of
            // change.
            return when {
                newFree.isNotEmpty() -> "I have model news: ${newFree.size} models are newly listed with zero token prices on OpenRouter. Ask which models are free."
                vanished.isNotEmpty() -> "Model news: ${vanished.size} previously free catalog models are no longer listed as free. Ask me to check current free models."
                else -> ""
            }
        }

        fun summary(offers: List<Offer>, freeOnly: Boolean): String {
            val filtered = offers.filter { !freeOnly || it.free }
            if (filtered.isEmpty()) return "The current catalog has no " + (if (freeOnly) "free " else "priced ") + "text model matches."
            // With freeOnly, up to two vision models lead. The cheapest remaining matches then
            // fill the list to four entries without repeats.
            val picks = if (freeOnly) (filtered.filter { it.vision }.take(2) + filtered).distinctBy { it.id }.take(4) else filtered.take(4)
            return "From OpenRouter's live catalog: " + picks.joinToString("; ") { offer ->
                offer.id + (if (offer.vision) " (pictures too)" else " (text)") + if (offer.free) ": zero token price" else ": USD ${offer.input} input, ${offer.output} output per million tokens"
            } + ". These are catalog prices, not tested quality; free usage has account limits and can change. Say use OpenRouter model, followed by the exact model ID, to choose one. I won't switch you automatically."
        }

        @Throws(JSONException::class) private fun encode(offers: List<Offer>): String {
            val array = JSONArray()
            offers.forEach { array.put(JSONObject().put("id", it.id).put("input", it.input).put("output", it.output).put("vision", it.vision)) }
            return array.toString()
        }

        @Throws(JSONException::class) private fun decode(raw: String): List<Offer> {
            val array = JSONArray(raw)
            // Entries without vision read as false. A missing id or price throws, which cached
            // turns into an empty list.
            return (0 until array.length()).map { val item = array.getJSONObject(it); Offer(item.getString("id"), item.getDouble("input"), item.getDouble("output"), item.optBoolean("vision")) }
        }

        /**
         * Every condition must permit the announcement, and idleMs must be at least 30,000 (30
         * seconds).
         */
        fun mayAnnounce(enabled: Boolean, pending: Boolean, owner: Boolean, attentive: Boolean, onScreen: Boolean, busy: Boolean, speaking: Boolean, mic: Boolean, stopped: Boolean, keyboard: Boolean, resting: Boolean, setup: Boolean, idleMs: Long) =
            enabled && pending && owner && attentive && onScreen && !busy && !speaking && !mic && !stopped && !keyboard && !resting && !setup && idleMs >= 30_000

        /**
         * This id links schedule, cancel and getPendingJob to the same job.
         */
        const val JOB_ID = 1648
    }
}
