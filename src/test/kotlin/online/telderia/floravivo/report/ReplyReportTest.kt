/*
 * Tests ReplyReport with an OkHttp client whose interceptor records each request and answers it
 * itself, so send never leaves the process. json builds the payload, and send posts it through the
 * given client and turns the status and body into an Outcome. The tests read back the posted JSON,
 * map the form's answers to outcomes, and check emailOk and the body cap.
 */
package online.telderia.floravivo.report

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReplyReportTest {
    /** A client that records the request instead of reaching the form's host, answering [code] with [body]. */
    private fun form(code: Int, body: String = "{}", seen: MutableList<Request> = mutableListOf()) =
        OkHttpClient.Builder().addInterceptor { chain ->
            seen += chain.request()
            // OkHttp's Response.Builder will not build without a message, so an empty one is
            // given.
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("")
                .body(body.toResponseBody("application/json".toMediaType())).build()
        }.build()

    @Test fun replyReportedWithReasonCommentAndEmail() {
        val seen = mutableListOf<Request>()
        val json = ReplyReport.json("Paris is in Spain.", ReportReason.WRONG, "  It is in France. ", " me@mail.example ", "0.5.77 (82, advanced)")
        assertEquals(ReplyReport.Outcome.Sent, ReplyReport.send(json, form(200, seen = seen)))

        val post = seen.single()
        assertEquals("POST", post.method)
        assertEquals(ReplyReport.ENDPOINT, post.url.toString())
        // The request body is written into an okio Buffer to read back the exact JSON that was
        // posted.
        val sent = JSONObject(Buffer().also { post.body!!.writeTo(it) }.readUtf8())
        assertEquals("Flora app report", sent.getString("name"))
        assertEquals("me@mail.example", sent.getString("email"))
        assertEquals("Flora reply report: Wrong or misleading", sent.getString("subject"))
        assertEquals(
            "Reason: Wrong or misleading\nApp: Flora 0.5.77 (82, advanced)\nComment: It is in France.\n\nReported reply:\nParis is in Spain.",
            sent.getString("body"),
        )
        // The website field is sent as an empty string.
        assertEquals("", sent.getString("website"))
    }

    @Test fun formAnswersAndEmailRules() {
        val json = ReplyReport.json("x", ReportReason.OTHER, "", "me@mail.example", "1")
        assertEquals(ReplyReport.Outcome.BadEmail, ReplyReport.send(json, form(422, """{"error":"bad_email"}""")))
        assertEquals(ReplyReport.Outcome.RateLimited, ReplyReport.send(json, form(429)))
        // The same bad_email body under status 500 gives Refused(500), so at 500 the status
        // decides, not the error text.
        assertEquals(ReplyReport.Outcome.Refused(500), ReplyReport.send(json, form(500, """{"error":"bad_email"}""")))
        // emailOk tolerates spaces around the address; the two refusals below lack a dotted domain
        // or contain an inner space.
        assertTrue(ReplyReport.emailOk(" me@mail.example "))
        assertFalse(ReplyReport.emailOk("me@mail"))
        assertFalse(ReplyReport.emailOk("m e@mail.example"))
        // A reply too long for the form is cut to the cap and marked.
        val long = ReplyReport.body("y".repeat(6000), ReportReason.OTHER, "", "1")
        // 6000 characters are cut so that the whole body, header lines included, is exactly
        // BODY_MAX long.
        assertEquals(ReplyReport.BODY_MAX, long.length)
        assertTrue(long.endsWith(ReplyReport.TRUNCATED))
    }
}
