/*
 * Runs one fixed prompt through JevDecisionClient using its own OkHttp client, whose network
 * interceptor records whether any request was sent and which status came back. It then writes
 * those facts, the parse probe's stage and scores, and any chosen style and confidence as JSON to
 * jev-decision-fixture.json in the app's files directory.
 */
package online.telderia.floravivo

import android.app.Application
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import online.telderia.floravivo.byok.CloudProvider
import online.telderia.floravivo.byok.JevDecisionClient
import org.json.JSONObject

internal suspend fun FloraViewModel.writeJevDecisionFixture(nonce: String) {
    // These atomics are written from the interceptor and probe callbacks and read only after
    // decide returns; status stays 0 when no response arrived.
    val attempted = AtomicBoolean(false)
    val status = AtomicInteger(0)
    val captured = AtomicReference<JevDecisionClient.Probe>()
    val okHttp = OkHttpClient.Builder()
        // Records whether a request went out and which status it came back with.
        .addNetworkInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                attempted.set(true)
                return chain.proceed(chain.request()).also { status.set(it.code) }
            }
        })
        .build()
    val client = JevDecisionClient(
        keyFor = { brainConfig.key(CloudProvider.OPENROUTER) },
        http = okHttp,
        probeSink = { captured.set(it) },
    )
    val decision = client.decide("Compare solar and wind electricity in a brief comparison.")
    val result = JSONObject()
        .put("nonce", nonce)
        .put("neutralFixture", true)
        .put("decisionAvailable", decision != null)
        .put("normalRoutingChanged", false)
        .put("httpAttempted", attempted.get())
        .put("httpStatus", status.get())
    // Probe confidence goes in first, so when a decision exists its confidence overwrites the
    // probe's value under the same key.
    captured.get()?.let { probe ->
        result.put("parseStage", probe.stage.name)
        probe.confidence?.let { result.put("confidence", it) }
        probe.selectedProbability?.let { result.put("selectedProbability", it) }
    }
    decision?.let { selected ->
        result.put("style", selected.style.name)
        result.put("confidence", selected.confidence)
    }
    // Each call replaces the whole file with the latest result.
    File(getApplication<Application>().filesDir, "jev-decision-fixture.json")
        .writeText(result.toString())
}
