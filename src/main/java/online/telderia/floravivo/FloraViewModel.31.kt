package online.telderia.floravivo

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import java.net.DatagramSocket
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import online.telderia.floravivo.byok.NativeGptLiveSession
import online.telderia.floravivo.byok.OpenRouterDictation
import online.telderia.floravivo.byok.SubscriptionDictation
import online.telderia.floravivo.guard.GuardMediaSession
import online.telderia.floravivo.hands.FloraCompanion
import online.telderia.floravivo.hands.FloraHands
import online.telderia.floravivo.phonedata.LockWatcher
import online.telderia.floravivo.update.AppUpdates

class FloraViewModel(app: Application) : AndroidViewModel(app) {

    internal val voice = Voice(app)
    /**
     * The lambda reads sign-in state each time it is called, not once at construction.
     */
    private val cloudSpeech = SubscriptionDictation(app) { ui.value.signedIn }
    /**
     * The key is read when the lambda is called, so a key changed later is picked up.
     */
    private val openRouterDictation = OpenRouterDictation(app) { ui.value.aiKey }
    private val guardMediaHost: GuardMediaSession.Host
    internal val convLog = ConvLog(app)
    internal val ordinaryCameraRequests = OrdinaryCameraRequests()
    internal val stoppableWork: StoppableWork
    private var gptUsageOwner: LiveAudioHandle? = null
    @Volatile
    private var conversationActive = false
    internal var listenGeneration = 0L
    private var nativeDecoderReleaseUnsafe = false

    private val wake: WakeListener
    private val main = Handler(Looper.getMainLooper())
    internal val _ui = MutableStateFlow(FloraUiState())
    private val lockWatcher = LockWatcher(app)

    private fun injectReplyForTestState(reply: String, state: FloraUiState): FloraUiState {
        return state.copy(reply = reply, replyShown = true)
    }

    private fun runOfflineSttSelfTestMatch(tag: String, model: FloraViewModel, text: String) {
        val heard = text.lowercase(Locale.ROOT)
        // Substring matching, so "quickly" counts for "quick". "the quick red fox" matches 2 of 3
        // and passes, while "a brown dog" matches 1 and fails.
        val matches = listOf("quick", "brown", "fox").count { it in heard }
        val passed = matches >= 2
        Log.i(tag, "offline STT self-test transcriptChars=${text.length} match=$matches/3 -> ${if (passed) "PASS" else "FAIL"}")
        model.convLog.event("stt_offline_selftest", "transcript=\"$text\" ${if (passed) "PASS" else "FAIL"}")
    }

    private fun runOfflineSttSelfTestError(tag: String, model: FloraViewModel, err: String) {
        Log.w(tag, "offline STT self-test error: $err")
        model.convLog.event("stt_offline_selftest", "error=$err")
    }

    private fun injectGazeState(x: Float, y: Float, state: FloraUiState): FloraUiState {
        // Both axes are clamped to -1..1, so x=1.7 becomes 1.0. The mood switches to LISTENING
        // only when Flora is neither speaking nor busy.
        return state.copy(gaze = GazeMath.Target(x.coerceIn(-1f, 1f), y.coerceIn(-1f, 1f)),
            mood = if (!state.speaking && !state.busy) Mood.LISTENING else state.mood)
    }

    internal fun localReply(text: String, paired: Boolean): String {
        // When unpaired, the heard text is ignored and only the edition's line is returned.
        if (!paired) return Edition.current.notConnectedLine
        return "I couldn't reach my brain just now, but I heard you say: \"$text\". Let's try again in a moment."
    }

    /**
     * Caption text for display: markdown symbols removed and whitespace collapsed.
     */
    private fun cleanReply(s: String): String =
        ExpressiveSpeech.caption(s)
            .replace(Regex("[*_`#>]"), "")
            .replace(Regex("\\s+"), " ")
            .trim()
            .ifBlank { "Hmm, I didn't get a reply." }

    /**
     * Text for speech: strips mood tags, then scrubs markdown while keeping markers.
     */
    private fun cleanForSpeech(s: String): String {
        // A reply that is blank after stripping gets the fallback line, so speech is never empty.
        return WhisperText.scrubMarkdownKeepingMarkers(MoodTags.strip(s)).ifBlank { "Hmm, I didn't get a reply." }
    }

    /**
     * Branch order matters: power mode overrides every face state, and an unenrolled face gives
     * the plain prompt even when a face is present.
     */
    internal fun idleStatus(state: FloraUiState): String =
        when {
            state.powerMode == PowerMode.OFF -> "Senses and mic paused — Type or Setup to resume"
            state.powerMode == PowerMode.LOW -> "Low power — tap Talk or type"
            !state.faceEnrolled -> "Tap to talk"
            state.ownerRecognised -> "Hi — I see you (${state.lastRecogMs}ms)"
            state.facePresent -> "I don't recognise this face"
            else -> "Tap to talk"
        }

    // Same as idleStatus, but the face details come from the given perception snapshot.
    internal fun idleStatusFor(snap: PerceptionState.Snapshot): String =
        when {
            // Power mode still comes from the live UI state; only the face fields come from the
            // snapshot.
            _ui.value.powerMode == PowerMode.OFF -> "Senses and mic paused — Type or Setup to resume"
            _ui.value.powerMode == PowerMode.LOW -> "Low power — tap Talk or type"
            !snap.faceEnrolled -> "Tap to talk"
            snap.ownerRecognised -> "Hi — I see you (${snap.lastRecogMs}ms)"
            snap.facePresent -> "I don't recognise this face"
            else -> "Tap to talk"
        }

    /**
     * The companion is refreshed after the state write, so it reads the new value.
     */
    internal fun update(block: (FloraUiState) -> FloraUiState) {
        _ui.update(block)
        FloraCompanion.refresh()
    }

    /**
     * Reading any of these before it is assigned throws UninitializedPropertyAccessException.
     */
    private companion object {
        lateinit var SAST_ZONE: TimeZone

        lateinit var DARK_LINES: List<String>
        lateinit var PICKUP_LINES: List<String>
        lateinit var PLUG_IN_LINES: List<String>
        lateinit var UNPLUG_LINES: List<String>
        lateinit var SHAKE_LINES: List<String>
    }

    override fun onCleared() {
        clearPendingTap()
        lockWatcher.stop()
        cancelPhoneData()
        stopMapsTrip()
        invalidateDisplayFetches()
        stoppableWork.stop()
        ordinaryCameraRequests.invalidate()
        closeNativeGptLive()
        dismissLiveTaskReview(preserveDraft = false)
        gptUsageOwner = null
        closeNativeRealtime()
        GuardMediaSession.unbind(guardMediaHost)
        // Moves listenGeneration past every value captured before clearing, so no earlier capture
        // can compare equal to it again.
        listenGeneration += 1
        AppUpdates.cancel()
        // Closing and then nulling the field means later reads see no socket rather than a closed
        // one.
        networkSocket?.close()
        networkSocket = null
        FloraCompanion.unbind(this)
        conversationActive = false
        // A null token removes every pending callback and message on the main handler, not just
        // the ones posted for one task.
        main.removeCallbacksAndMessages(null)
        wake.stop()
        // A quarantined or unsafe native decoder takes the release path that keeps the Vosk model
        // loaded; every other case does a full voice release.
        if (nativeDecoderReleaseUnsafe || NativeGptLiveSession.decoderQuarantined) {
            voice.releasePreservingVoskModel()
        } else {
            voice.release()
        }
        cloudSpeech.close()
        openRouterDictation.close()
        PerceptionService.current()?.setReactions(null)
        boundReactionService = null
        super.onCleared()
    }

    // Test hooks; they do nothing.
    fun debugForceProactiveWindow(ms: Long) {}

    fun injectBridgeForTest(said: String) {}

    fun injectByokImportForTest() {}

    fun injectByokTestForTest(fakeKey: String, clear: Boolean) {}

    fun injectGazeForTest(x: Float, y: Float) {}

    fun injectGestureForTest(kind: String) {}

    fun injectLightForTest(level: String) {}

    fun injectLookForTest(said: String) {}

    fun injectMediaForTest(said: String) {}

    fun injectMemoryForTest(command: String) {}

    fun injectProactiveForTest(reset: Boolean, clearOnly: Boolean) {}

    fun injectRecognitionReactionForTest(value: String) {}

    fun injectReflectForTest() {}

    fun injectReplyForTest(userEcho: String, rawReply: String) {}

    fun injectStopForTest() {}

    fun injectTimerForTest(said: String) {}

    fun injectTranscriptForTest(text: String) {}

    fun injectTurnForTest(text: String) {}

    fun runLivenessSelfTest() {}

    fun runOfflineSttSelfTest() {}

    @Volatile
    private var boundReactionService: PerceptionService? = null

    @Volatile
    internal var networkSocket: DatagramSocket? = null

    private data class PendingTap(
        val owner: FloraHands,
        val target: FloraHands.TapConfirmation,
        val label: String,
        val at: Long,
    )

    private sealed class EnrolIntent {
        object Owner : EnrolIntent()
        data class SelfIntroduces(val name: String) : EnrolIntent()
        data class OwnerIntroduces(val name: String) : EnrolIntent()
    }

    internal sealed class EnrolTarget {
        object Owner : EnrolTarget()
        data class Named(val name: String, val trusted: Boolean) : EnrolTarget()
    }
}
