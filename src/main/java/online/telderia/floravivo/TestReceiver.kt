/*
 * Turns adb broadcasts into test actions on the running view model and activity. onReceive checks
 * the secret extra, then handles extras in a fixed order, each one triggering an injection, a
 * self-test or a fixture capture. Several handlers write a JSON receipt into filesDir, stamped
 * with a caller-supplied nonce of 32 lowercase hex characters so a verifier can match it to its
 * run. Suspending work is launched on the activity's lifecycleScope and finishes after onReceive
 * returns. A bad nonce or an unknown fixture name returns early, which also skips every extra
 * handled after it.
 */
package online.telderia.floravivo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.launch
import online.telderia.floravivo.guard.GuardEnvelope
import online.telderia.floravivo.guard.GuardMediaCapture
import online.telderia.floravivo.guard.GuardRecoveryCapture
import online.telderia.floravivo.network.LocalNetwork
import online.telderia.floravivo.update.PrivateUpdateStore
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runtime broadcast-command you can drive from adb, with NO UI taps. Every broadcast is
 * gated by the `secret` extra.
 *
 * Supported extras (all optional; a call may bundle a few):
 *   --es persona ID               --es boldness N       sets persona + boldness first
 *   --es turn ".."                injects a turn
 *   --es mem ".."                 seeds memory rows
 *   --es proactive reset|clear    proactive state control
 *   --es reply ".."               injects a reply for the `user` extra
 *   --es recognition_reaction ..  injects a recognition reaction
 *   --es face_snapshot run        captures and persists a face snapshot fixture
 *   --es face_snapshot_nonce HEX  correlates the persisted fixture with one verifier run
 *   --es network_parser_selftest run  checks parsing and correlation against local fixtures
 *   --es private_update_pair run   consumes private-update-pairing.json, imports it, and deletes it
 */
class TestReceiver(
    private val vm: FloraViewModel,
    private val activity: MainActivity,
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent, or a secret extra that differs from the expected value, is logged and
        // dropped before any other extra is read.
        if (intent == null || intent.getStringExtra("secret") != "") {
            Log.w("FloraTest", "rejected test broadcast: bad/missing secret")
            return
        }
        // The view model is stopped synchronously first. The pause then runs in a coroutine, and a
        // null result from ShutdownPreparation.pause is logged as success.
        if (intent.getStringExtra("shutdown_prepare") == "run") {
            vm.stopByTap()
            activity.lifecycleScope.launch {
                val failure = ShutdownPreparation.pause(activity)
                Log.i("FloraTest", "shutdown_preparation success=${failure == null}")
            }
        }
        if (intent.getStringExtra("private_update_pair") == "run") {
            val pairing = File(activity.filesDir, "private-update-pairing.json")
            // Any failure inside the block becomes false, such as a bad size, malformed JSON or a
            // missing feed key. user and key fall back to optString defaults when absent.
            val paired = runCatching {
                val size = pairing.length()
                // A missing file reports length 0, so it fails here like an empty one. A
                // 5,000-byte file also fails, which keeps the read bounded.
                check(size in 1..4_096)
                val root = JSONObject(pairing.readText(Charsets.UTF_8))
                PrivateUpdateStore(activity).configure(
                    root.getString("feed"),
                    root.optString("user"),
                    root.optString("key"),
                )
            }.getOrDefault(false)
            // Consume the secret-bearing file whether or not it was valid.
            pairing.delete()
            Log.i("FloraTest", "private_update_access configured=$paired")
        }
        intent.getStringExtra("hub_address")?.let { candidate ->
            val nonce = intent.getStringExtra("receipt_nonce")?.takeIf { it.matches(Regex("[a-f0-9]{32}")) } ?: return
            val result = TestHooks.applyHubAddressHook(activity, candidate, nonce)
            // A failed receipt write is swallowed. The log line and refreshPaired still run, so
            // the view model sees any adopted address.
            runCatching { File(activity.filesDir, "hub-address.json").writeText(result.toString(), Charsets.UTF_8) }
            Log.i("FloraTest", "hub_address accepted=${result.optBoolean("accepted")} reason=${result.optString("reason")}")
            vm.refreshPaired()
        }
        if (intent.getStringExtra("face_snapshot") == "run") {
            val nonce = intent.getStringExtra("face_snapshot_nonce")
                ?.takeIf { it.matches(Regex("[a-f0-9]{32}")) } ?: return
            val output = File(activity.filesDir, "face-snapshot.json")
            val captured = runCatching {
                // Any older receipt is removed first so a stale nonce cannot survive. If deletion
                // fails, check throws and the capture is logged as unsuccessful.
                check(!output.exists() || output.delete())
                output.writeText(
                    FaceSnapshot.capture(activity).put("nonce", nonce).toString(),
                    Charsets.UTF_8,
                )
            }
            Log.i("FloraTest", "face_snapshot success=${captured.isSuccess}")
        }
        if (intent.getStringExtra("network_parser_selftest") == "run") {
            // The same fixed id fills the fixture's RelatesTo header and the expected id, so only
            // the second parse below sees a mismatch.
            val nonce = "urn:uuid:neutral-device-fixture"
            fun fixture(
                declaration: String = "",
            ) = "$declaration<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" " +
                "xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" " +
                "xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\">" +
                "<s:Header><a:RelatesTo>$nonce</a:RelatesTo></s:Header><s:Body>" +
                "<d:ProbeMatches><d:ProbeMatch><d:Scopes>onvif://www.onvif.org/name/Neutral%20Fixture" +
                "</d:Scopes></d:ProbeMatch></d:ProbeMatches></s:Body></s:Envelope>"
            // Three parses of one ProbeMatches envelope: correlated, expected id changed, and
            // prefixed by a DOCTYPE declaration. Each logged flag is true when the parser behaves
            // as expected, with the scope's %20 expected to decode to a space in the label.
            val positive = LocalNetwork.parseReply(fixture(), nonce, "192.168.1.10")
            val uncorrelated = LocalNetwork.parseReply(fixture(), "urn:uuid:other", "192.168.1.10")
            val declaration = LocalNetwork.parseReply(
                fixture(declaration = "<!DOCTYPE x [<!ENTITY p SYSTEM 'file:///etc/passwd'>]>"),
                nonce,
                "192.168.1.10",
            )
            Log.i(
                "FloraTest",
                "network_parser_selftest positive=${positive?.label == "Neutral Fixture"} " +
                    "correlatedNegative=${uncorrelated == null} declarationRejected=${declaration == null}",
            )
        }
        // Only used when a reply is injected further down. A missing user becomes an empty string.
        val user = intent.getStringExtra("user") ?: ""
        intent.getStringExtra("native_voice_fixture")?.let(vm::nativeVoiceFixtureForTest)
        if (intent.getStringExtra("jev_decision_fixture") == "run") {
            // Same nonce rule as hub_address: an invalid nonce ends the whole broadcast here.
            val nonce = intent.getStringExtra("receipt_nonce")?.takeIf { it.matches(Regex("[a-f0-9]{32}")) } ?: return
            vm.jevDecisionFixtureForTest(nonce)
        }
        if (intent.getStringExtra("native_voice_availability") == "run") {
            val nonce = intent.getStringExtra("receipt_nonce")?.takeIf { it.matches(Regex("[a-f0-9]{32}")) } ?: return
            val output = File(activity.filesDir, "native-voice-availability.json")
            output.writeText(
                vm.nativeVoiceAvailabilityForTest().put("nonce", nonce).toString(),
                Charsets.UTF_8,
            )
        }
        // Only the exact strings 1 and 0 change the setting. Other values are ignored without
        // stopping later handlers.
        intent.getStringExtra("guard_recovery_enabled")?.let { value ->
            if (value == "1" || value == "0") GuardRecoveryCapture.setEnabled(activity, value == "1")
        }
        intent.getStringExtra("guard_media_fixture")?.let { which ->
            val nonce = intent.getStringExtra("receipt_nonce")?.takeIf { it.matches(Regex("[a-f0-9]{32}")) } ?: return
            // An absent or unrecognised camera falls back to front.
            val camera = intent.getStringExtra("fixture_camera")?.takeIf { it == "front" || it == "rear" } ?: "front"
            // The command id embeds the nonce, as fixture_ followed by the 32 hex characters.
            // Video asks for 3 seconds and preview for 15, and an unknown fixture name returns
            // from onReceive.
            val command = when (which) {
                "photo" -> GuardEnvelope.Command("fixture_$nonce", GuardEnvelope.Cmd.PHOTO, mapOf("camera" to camera), 0L)
                "video" -> GuardEnvelope.Command("fixture_$nonce", GuardEnvelope.Cmd.VIDEO, mapOf("camera" to camera, "seconds" to "3"), 0L)
                "camera_preview" -> GuardEnvelope.Command("fixture_$nonce", GuardEnvelope.Cmd.CAMERA_PREVIEW, mapOf("camera" to camera, "seconds" to "15"), 0L)
                else -> return
            }
            // The receipt below is written only after onReceive has returned and the later extras
            // have been handled.
            activity.lifecycleScope.launch {
                val frames = JSONArray()
                val result = JSONObject().put("nonce", nonce).put("fixture", true)
                try {
                    // The first lambda receives preview frames and records each frame's sequence,
                    // size and lowercase-hex SHA-256. The trailing lambda receives the finished
                    // media, writes it to cacheDir and returns a marker string.
                    val outcome = GuardMediaCapture(activity).run(
                        command,
                        { bytes, sequence, active ->
                            check(active())
                            frames.put(
                                JSONObject()
                                    .put("sequence", sequence)
                                    .put("bytes", bytes.size)
                                    .put("sha256", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }),
                            )
                        },
                    ) { bytes, type, active ->
                        check(active()); val ext = if (type == "video/mp4") "mp4" else "jpg"
                        java.io.File(activity.cacheDir, "guard-fixture.$ext").writeBytes(bytes)
                        result.put("mime", type).put("bytes", bytes.size); "local_fixture_only"
                    }
                    result.put("status", outcome.status).put("detail", outcome.detail)
                } catch (e: Exception) {
                    // Only the exception's class name is stored, not its message.
                    result.put("status", "failed").put("error", e.javaClass.simpleName)
                }
                // Frames are attached only for preview runs, failed ones included, so frameCount
                // shows how many arrived before a failure.
                if (which == "camera_preview") {
                    result.put("frames", frames).put("frameCount", frames.length())
                        .put("signedOrServerUpload", false)
                }
                File(activity.filesDir, "guard-media-fixture.json").writeText(result.toString(), Charsets.UTF_8)
            }
        }
        val reply = intent.getStringExtra("reply") ?: ""
        if (reply.isNotBlank()) vm.injectReplyForTest(user, reply)
        intent.getStringExtra("recognition_reaction")?.let(vm::injectRecognitionReactionForTest)
        intent.getStringExtra("gaze")?.let {
            // Expects x,y. For example, 0.3, -0.2 gives x 0.3 and y -0.2, and 0.5 alone gives y 0.
            // A non-numeric x injects nothing.
            val parts = it.split(",")
            parts.getOrNull(0)?.trim()?.toFloatOrNull()?.let { x ->
                vm.injectGazeForTest(x, parts.getOrNull(1)?.trim()?.toFloatOrNull() ?: 0f)
            }
        }
        if (intent.getStringExtra("liveness_selftest") != null) vm.runLivenessSelfTest()
        // Boldness is applied before the persona, and only when a persona extra is present. A
        // non-integer boldness is skipped.
        intent.getStringExtra("persona")?.let { id ->
            intent.getStringExtra("boldness")?.trim()?.toIntOrNull()?.let(vm::setBoldness)
            vm.setPersona(Persona.fromId(id))
        }
        intent.getStringExtra("turn")?.takeIf { it.isNotBlank() }?.let(vm::injectTurnForTest)
        // A simulated microphone transcript.
        intent.getStringExtra("simulate_stt")?.takeIf { it.isNotBlank() }?.let(vm::injectTranscriptForTest)
        intent.getStringExtra("look")?.takeIf { it.isNotBlank() }?.let(vm::injectLookForTest)
        intent.getStringExtra("bridge")?.takeIf { it.isNotBlank() }?.let(vm::injectBridgeForTest)
        intent.getStringExtra("media")?.takeIf { it.isNotBlank() }?.let(vm::injectMediaForTest)
        // Timer + lighting injections.
        intent.getStringExtra("timer")?.takeIf { it.isNotBlank() }?.let(vm::injectTimerForTest)
        intent.getStringExtra("light")?.takeIf { it.isNotBlank() }?.let(vm::injectLightForTest)
        if (intent.getStringExtra("stop") != null) vm.injectStopForTest()
        // Local transcriber self-test.
        if (intent.getStringExtra("offline_stt") != null) vm.runOfflineSttSelfTest()
        // byok_key passes false, and byok_clear below passes an empty key with true, so both share
        // one view-model entry point.
        intent.getStringExtra("byok_key")?.let { vm.injectByokTestForTest(it, false) }
        if (intent.getStringExtra("reflect") != null) vm.injectReflectForTest()
        if (intent.getStringExtra("byok_import") != null) vm.injectByokImportForTest()
        if (intent.getStringExtra("byok_clear") != null) vm.injectByokTestForTest("", true)
        intent.getStringExtra("mem")?.takeIf { it.isNotBlank() }?.let(vm::injectMemoryForTest)
        // Matched case-insensitively after trimming: reset gives (true, false), clear gives
        // (false, true), and any other value passes both false.
        intent.getStringExtra("proactive")?.trim()?.let {
            vm.injectProactiveForTest(it.equals("reset", true), it.equals("clear", true))
        }
        // Diagnostics export verification: `--es diag <level>` builds the export, logs the file
        // path + its byte size, and opens the share sheet for the artifact.
        intent.getStringExtra("diag")?.let { level ->
            val tag = level.trim().lowercase()
            // The level is trimmed and lowercased, so DIAG and diag build the same export. The
            // share sheet opens only for a non-null file.
            vm.buildDiagnosticsExport(tag) { file ->
                if (file == null) Log.w("FloraDiagTest", "diag export '$tag' -> FAILED (null file)")
                else {
                    Log.i("FloraDiagTest", "diag export '$tag' -> ${file.absolutePath} (${file.length()} bytes)")
                    fireDiagnosticsShare(activity, file)
                }
            }
        }
        // Gesture cues: on/off toggles them, bench/feed drive the perception service test paths,
        // anything else is injected as a gesture, e.g. `--es gesture on --es secret <s>`.
        intent.getStringExtra("gesture")?.trim()?.lowercase()?.let { g ->
            when {
                // The first matching branch wins, so on and off are never injected as gestures.
                g == "on" -> vm.setGestureCues(true)
                g == "off" -> vm.setGestureCues(false)
                // Does nothing when no PerceptionService is current. An absent bench_img is passed
                // as null.
                g == "bench" -> PerceptionService.current()?.benchGestureForTest(
                    intent.getStringExtra("bench_img"),
                )
                // Any value starting with feed is passed whole, for example feed_left.
                g.startsWith("feed") -> PerceptionService.current()?.injectHandSignalsForTest(g)
                else -> vm.injectGestureForTest(g)
            }
        }
        // Run the path-traversal scoping check.
        if (intent.getStringExtra("diag_traversal") != null) {
            runFileProviderScopingCheck(activity)
        }
    }
}
