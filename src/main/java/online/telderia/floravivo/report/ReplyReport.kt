package online.telderia.floravivo.report

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Report one reply through the contact form at [ENDPOINT].
 *
 * The report carries its own context: the reported reply, the reason, the app version
 * and what the reporter wrote.
 *
 * This object does not touch disk or any other app state. Resending a report is the
 * caller's decision.
 * */
object ReplyReport {

    /** The contact form reports are posted to. */
    const val ENDPOINT = "https://reports.example/api/contact"

    /** Sent as the name of every report. */
    const val NAME = "Flora app report"

    /** What the optional comment may hold after trimming. */
    const val COMMENT_MAX = 1000

    /** Shortest address accepted. */
    const val EMAIL_MIN = 6

    /** Longest address accepted. */
    const val EMAIL_MAX = 200

    /** Longest report body sent, the truncation marker included. */
    const val BODY_MAX = 5_000

    /**
     * Good enough for an address the user typed by hand: something, an "@", and a domain
     * with a dot, with no whitespace anywhere.
     */
    private val EMAIL = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

    fun emailOk(email: String): Boolean {
        val candidate = email.trim()
        return candidate.length in EMAIL_MIN..EMAIL_MAX && EMAIL.matches(candidate)
    }

    fun subject(reason: ReportReason): String =
        "Flora reply report: ${reason.label}"

    /**
     * What the maintainer reads. The reason, the app version and the reporter's own words
     * come first; then the reply.
     *
     * If the whole would exceed [BODY_MAX], the end of the reply is cut and [TRUNCATED]
     * is appended.
     */
    fun body(reply: String, reason: ReportReason, comment: String, appVersion: String): String {
        // The cap applies after trimming, so surrounding whitespace never uses up the 1000
        // characters. A blank comment leaves out the Comment line.
        val note = comment.trim().take(COMMENT_MAX)
        // take() counts UTF-16 units, so it can leave a high surrogate behind when it
        // cuts between the pair's two halves; drop that dangling half.
        val safeNote = if (note.isNotEmpty() && note.last().isHighSurrogate()) note.dropLast(1) else note
        return buildString {
            append("Reason: ").append(reason.label).append('\n')
            append("App: Flora ").append(appVersion.trim().take(80)).append('\n')
            if (safeNote.isNotEmpty()) append("Comment: ").append(safeNote).append('\n')
            append('\n').append("Reported reply:").append('\n')
        }.let { header ->
            val cleaned = reply.trim()
            // This is the room left for the reply when it is cut. With a 100-character header,
            // 5000 - 100 - 36 = 4864, and header, cut reply and the 36-character marker add up to
            // exactly 5000.
            val budget = BODY_MAX - header.length - TRUNCATED.length
            // The fit test leaves out the marker, so a reply that fits exactly is sent whole and
            // unmarked.
            if (header.length + cleaned.length <= BODY_MAX) { header + cleaned }
            else {
                // Here cleaned is longer than budget, so at - 1 is always a valid index.
                val cutAt = budget.coerceAtLeast(0).let { at ->
                    // Same hazard as the comment above.
                    if (at > 0 && cleaned[at - 1].isHighSurrogate()) at - 1 else at
                }
                header + cleaned.take(cutAt) + TRUNCATED
            }
        }
    }

    /** Appended when the reply was cut to fit inside [BODY_MAX]. */
    const val TRUNCATED = "\n[reply shortened to fit the report]"

    /**
     * The exact JSON posted to [ENDPOINT]. `website` is always posted empty.
     */
    fun json(reply: String, reason: ReportReason, comment: String, email: String, appVersion: String): JSONObject =
        JSONObject()
            .put("name", NAME)
            .put("email", email.trim())
            .put("subject", subject(reason))
            .put("body", body(reply, reason, comment, appVersion))
            .put("website", "")

    sealed class Outcome {
        /** The form answered with a 2xx status. */
        data object Sent : Outcome()

        /** A 429 status, or the form reported too many messages. */
        data object RateLimited : Outcome()

        /** The form rejected the email address. */
        data object BadEmail : Outcome()

        /** The form found the body too short. */
        data object NothingToSend : Outcome()

        /** The form found the body, subject or name too long. */
        data object TooLong : Outcome()

        /** Any other answer, with its status code. */
        data class Refused(val code: Int) : Outcome()

        /** The server could not be reached, or the exchange failed midway. */
        data object Offline : Outcome()
    }

    /**
     * Sends one report, blocking. Call from a worker thread.
     *
     * The response body is read only when it carries a verdict ([needsBody]) and only up
     * to [RESPONSE_MAX_BYTES].
     *
     * The URL is built from [ENDPOINT] here, not handed in, and anything but HTTPS is
     * refused.
     */
    fun send(json: JSONObject, http: OkHttpClient = client): Outcome {
        val url = ENDPOINT.toHttpUrl()
        // check throws IllegalStateException outside the try, so it escapes send instead of
        // becoming Offline.
        check(url.isHttps) { "reports are sent over TLS only" }
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .post(json.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        return try {
            http.newCall(request).execute().use { response ->
                outcome(response.code, if (response.code.needsBody()) response.body.readCapped() else null)
            }
        } catch (_: IOException) {
            // Timeouts, callTimeout included, arrive as IOException and end here. Other exceptions
            // are not caught.
            Outcome.Offline
        }
    }

    /** 2xx carries no verdict and 429 has its own; other 4xx answers say why in the body. */
    internal fun Int.needsBody(): Boolean = this in 400..499 && this != 429

    /** How much of an error response is read. */
    const val RESPONSE_MAX_BYTES = 2_000L

    /** Reads at most [limit] bytes of the body as UTF-8. */
    internal fun ResponseBody?.readCapped(limit: Long = RESPONSE_MAX_BYTES): String? {
        val source = this?.source() ?: return null
        source.request(limit)
        // request may fetch fewer than limit bytes at end of stream, or buffer more. Reading the
        // smaller of buffer size and limit handles both.
        return source.buffer.readUtf8(minOf(source.buffer.size, limit))
    }

    /**
     * The client used for reports. Redirects are not followed; callTimeout bounds the
     * whole send.
     */
    internal val client: OkHttpClient by lazy {
        // With redirects off, a 3xx answer comes back as it is and becomes Refused with its code.
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }

    /**
     * Maps what the contact form said to what the user sees.
     *
     * A 2xx status is checked by status rather than by body.
     */
    fun outcome(code: Int, responseBody: String?): Outcome {
        if (code in 200..299) return Outcome.Sent
        if (code == 429) return Outcome.RateLimited
        // A null or non-JSON body, or one without "error", gives "" and so Refused(code). 5xx
        // bodies are never read.
        val error = runCatching { responseBody?.let(::JSONObject)?.optString("error").orEmpty() }.getOrDefault("")
        return when (error) {
            "bad_email" -> Outcome.BadEmail
            "body_too_short" -> Outcome.NothingToSend
            "body_too_long", "subject_too_long", "name_too_long" -> Outcome.TooLong
            "too_many_messages" -> Outcome.RateLimited
            else -> Outcome.Refused(code)
        }
    }

    /**
     * The when is exhaustive over the sealed class, so a new Outcome fails to compile until it
     * gets a message. The Offline text names the host in ENDPOINT.
     */
    fun message(outcome: Outcome): String = when (outcome) {
        Outcome.Sent -> "Report sent. Thank you. We read every report and may reply by email."
        Outcome.RateLimited -> "Too many reports from this connection in the last hour. Please try again later."
        Outcome.BadEmail -> "The form did not accept that email address. Check it and send again."
        Outcome.TooLong -> "The report was too long for the form. Shorten your comment and send again."
        Outcome.NothingToSend -> "This reply has no text to report."
        is Outcome.Refused -> "The report could not be sent (the server answered ${outcome.code}). Please try again later."
        Outcome.Offline -> "Could not reach reports.example, or it did not answer. Check your internet connection and try again."
    }
}
