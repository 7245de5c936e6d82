package online.telderia.floravivo

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.io.InputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject
import org.vosk.LibVosk
import org.vosk.LogLevel
import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.android.RecognitionListener
import org.vosk.android.SpeechService
import org.vosk.android.SpeechStreamService
import org.vosk.android.StorageService

/**
 * ON-DEVICE offline speech-to-text via Vosk. Model lives in [StorageService]
 * internal storage (unpacked on first run). Until [isReady] is true, callers
 * fall back to the platform STT.
 */
class VoskStt(private val context: Context) {

    @Volatile
    private var model: Model? = null
    private var speechService: SpeechService? = null
    private var turnRecognizer: Recognizer? = null
    private var controlRecognizer: Recognizer? = null
    private val completedRecognition = AtomicReference<SpeechRecognitionQuality?>(null)
    private val confidence = SpeechConfidenceAccumulator()
    /**
     * getAndSet empties the slot, so a quality can be taken only once. It is returned only when
     * its text matches; a mismatch still clears it.
     */
    internal fun takeRecognition(text: String): SpeechRecognitionQuality? =
        completedRecognition.getAndSet(null)?.takeIf { it.text == text }

    private val main = Handler(Looper.getMainLooper())
    val timing = SpeechTimingSettings(context)
    private val modelEpoch = ListenEpoch()
    private val turnEpoch = ListenEpoch()
    @Volatile private var ready: Boolean = false
    @Volatile private var loading: Boolean = false

    /** Fires once the model finishes loading. */
    @Volatile
    var onReady: (() -> Unit)? = null

    val isReady: Boolean get() = ready
    fun loadedModel(): Model? = if (ready) model else null

    fun prepare() {
        // Repeat calls while loading or loaded do nothing.
        if (ready || loading) return
        loading = true
        val epoch = modelEpoch.begin()
        // Log-level setup failing does not prevent loading the model.
        try { LibVosk.setLogLevel(LogLevel.WARNINGS) } catch (t: Throwable) { /* log setup best-effort */ }
        try {
            StorageService.unpack(
                context, MODEL_ASSET_DIR, MODEL_TARGET_DIR,
                { m: Model ->
                    if (!modelEpoch.active(epoch)) { m.close(); return@unpack }
                    // model is written before ready, so a reader that sees ready true also sees
                    // the model.
                    model = m; ready = true; loading = false
                    Log.i(TAG, "Vosk model ready: $MODEL_TARGET_DIR (on-device offline STT available)")
                    onReady?.invoke()
                },
                { _ ->
                    if (!modelEpoch.active(epoch)) return@unpack
                    loading = false
                    Log.w(TAG, "Small offline model unavailable — platform STT required")
                }
            )
        } catch (t: Throwable) {
            loading = false
            Log.w(TAG, "Vosk prepare threw — falling back to platform STT: ${t.javaClass.simpleName}")
        }
    }

    /**
     * Offline push-to-talk: listens until silence/stop, returns the final
     * transcript via [onResult]. Returns false if STT isn't ready or the
     * recognizer/mic couldn't start (caller should fall back to platform STT).
     */
    fun listen(
        onResult: (String) -> Unit,
        onError: (String) -> Unit,
        onPartial: ((String) -> Unit)? = null,
        onSpeechStarted: (() -> Unit)? = null,
        onAcousticActivity: (() -> Unit)? = null,
        onStopCommand: ((String) -> Unit)? = null,
        onPcm: ((ShortArray, Int) -> Unit)? = null,
        onMicReady: (() -> Unit)? = null
    ): Boolean {
        val m = model
        if (!ready || m == null) return false
        // Per-turn quality state is cleared, so a stale result cannot be taken for this turn.
        completedRecognition.set(null); confidence.clear()
        // The quality is stored before onResult runs, so a takeRecognition(text) call made inside
        // onResult already finds it.
        val deliver: (String) -> Unit = { text ->
            completedRecognition.set(confidence.result(text))
            onResult(text)
        }
        deliverAccumulated = deliver
        // A new epoch is begun before the old service is torn down. Callbacks from the previous
        // turn, including ones already posted to the main handler, then fail their epoch check and
        // are dropped.
        val epoch = turnEpoch.begin()
        teardownTurn()
        accumulated.setLength(0)
        endpointAtMs = null
        endpointSegment = ""
        clearFinalizeSilence()
        val control = onStopCommand?.let {
            try {
                // This decoder is limited to the control-phrase grammar. Its 0.25 s trailing
                // silence makes a stop phrase end a segment quickly.
                Recognizer(m, SAMPLE_RATE, JSONArray(StopListeningIntent.controlPhrases).toString()).apply {
                    try {
                        // Mode 0 is ENDPOINT_DEFAULT, as on the main recognizer.
                        setEndpointerMode(0)
                        setEndpointerDelays(ENDPOINT_START_MAX_S, 0.25f, ENDPOINT_MAX_UTTERANCE_S)
                    } catch (_: Throwable) {
                        Log.w(TAG, "Stop decoder uses default endpoint hints")
                    }
                }
            } catch (t: Throwable) {
                Log.w(TAG, "Stop decoder unavailable; ordinary dictation remains active")
                null
            }
        }
        controlRecognizer = control
        val controlPosted = AtomicBoolean(false)
        var controlFailed = false
        val rec: Recognizer = try {
            val activity = MicrophoneActivity()
            val mainHandler = Handler(Looper.getMainLooper())
            var micReadyPosted = false
            object : Recognizer(m, SAMPLE_RATE) {
                override fun acceptWaveForm(buffer: ShortArray, length: Int): Boolean {
                    // micReadyPosted is touched only inside acceptWaveForm. onMicReady is posted
                    // once, on the first non-empty buffer.
                    if (length > 0 && !micReadyPosted) {
                        micReadyPosted = true
                        mainHandler.post {
                            if (turnEpoch.active(epoch)) onMicReady?.invoke()
                        }
                    }
                    onPcm?.invoke(buffer, length)
                    if (activity.accept(buffer, length)) {
                        mainHandler.post { if (turnEpoch.active(epoch)) onAcousticActivity?.invoke() }
                    }
                    // The stop decoder sees the same buffer before the main decoder. It stops
                    // being fed once a command has been posted or it has thrown.
                    if (control != null && !controlFailed && !controlPosted.get()) {
                        try {
                            if (control.acceptWaveForm(buffer, length)) {
                                // The result is read only when acceptWaveForm reports a finished
                                // segment. compareAndSet ensures onStopCommand is posted at most
                                // once per turn.
                                val heard = parse(control.result, "text")
                                if (
                                    StopListeningIntent.matchesPartial(heard) &&
                                    controlPosted.compareAndSet(false, true)
                                ) {
                                    mainHandler.post {
                                        if (turnEpoch.active(epoch)) onStopCommand?.invoke(heard)
                                    }
                                }
                            }
                        } catch (t: Throwable) {
                            // This flag is set only on this audio path. After a failure, dictation
                            // continues without the stop decoder.
                            controlFailed = true
                            Log.w(TAG, "Stop decoder failed; ordinary dictation remains active")
                        }
                    }
                    // The main recognizer always gets the buffer, whatever the stop decoder did.
                    return super.acceptWaveForm(buffer, length)
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "Vosk recognizer create failed: ${t.javaClass.simpleName}")
            teardownTurn()
            return false
        }
        // Endpointer tuning. ENDPOINT_DEFAULT lets Vosk's segmentation emit a
        // result on pauses, and the app-side finalize-on-silence timer below
        // closes the turn.
        try {
            rec.setEndpointerMode(0) // ENDPOINT_DEFAULT
            rec.setEndpointerDelays(
                ENDPOINT_START_MAX_S,        // silence allowed before speech starts
                ENDPOINT_TRAILING_SILENCE_S, // trailing silence that ends a segment
                ENDPOINT_MAX_UTTERANCE_S    // hard cap on a single utterance
            )
            Log.i(
                TAG,
                "Vosk endpointer: mode=DEFAULT startMax=${ENDPOINT_START_MAX_S}s " +
                    "trailingSilence=${ENDPOINT_TRAILING_SILENCE_S}s maxUtterance=${ENDPOINT_MAX_UTTERANCE_S}s " +
                    "(app-side finalize-on-silence=${FINALIZE_SILENCE_MS}ms is the reliable layer)"
            )
        } catch (t: Throwable) {
            // Defaults + the app-side silence timer still bound the turn.
            Log.w(TAG, "Vosk endpointer tuning failed (using defaults + app-side silence timer): ${t.javaClass.simpleName}")
        }
        // This is assigned after tuning, so every later failure path closes it through
        // teardownTurn.
        turnRecognizer = rec
        try { rec.setWords(true) } catch (_: Throwable) {
            Log.w(TAG, "Word confidence unavailable; transcript will need review")
        }

        val listener = object : RecognitionListener {
            override fun onPartialResult(hypothesis: String) {
                if (!turnEpoch.active(epoch)) return
                val t = parse(hypothesis, "partial")
                if (t.isNotBlank()) {
                    // The pause length is measured from the last endpoint to the first non-blank
                    // partial and reported to the timing settings.
                    endpointAtMs?.let { timing.resumedAfterEndpoint(SystemClock.elapsedRealtime() - it) }
                    endpointAtMs = null
                    // Speech is flowing → cancel the inter-sentence finalize
                    // so a mid-utterance pause doesn't cut the user off.
                    clearFinalizeSilence()
                    onSpeechStarted?.invoke()
                    onPartial?.invoke(t)
                }
            }
            override fun onResult(hypothesis: String) {
                if (!turnEpoch.active(epoch)) return
                val t = parse(hypothesis, "text")
                if (t.isNotBlank()) {
                    confidence.addVosk(hypothesis)
                    onSpeechStarted?.invoke()
                    // Accumulate this segment and KEEP LISTENING for the next
                    // sentence rather than tearing down — the user may still be
                    // talking. We finalize on the silence timer below.
                    if (accumulated.isNotEmpty()) accumulated.append(' ')
                    accumulated.append(t)
                    Log.i(TAG, "Vosk segment accumulated; selected endpoint grace follows")
                }
                // A result means the endpointer saw a pause — this is the
                // moment to (re)start the finalize-on-silence grace. Speech
                // resuming cancels it via onPartialResult (turn stays open).
                endpointAtMs = SystemClock.elapsedRealtime()
                endpointSegment = t
                armFinalizeSilence(epoch)
            }
            override fun onFinalResult(hypothesis: String) {
                if (!turnEpoch.active(epoch)) return
                val t = parse(hypothesis, "text")
                if (t.isNotBlank()) {
                    confidence.addVosk(hypothesis)
                    if (accumulated.isNotEmpty()) accumulated.append(' ')
                    accumulated.append(t)
                }
                val full = accumulated.toString().trim()
                if (full.isNotBlank()) finishOk(full) else finishNoMatch()
            }
            override fun onError(e: Exception?) {
                // settle() is used wherever the turn ends, and active() wherever it continues.
                // Only the first terminal path for this epoch gets past settle, so the caller sees
                // exactly one onResult or onError.
                if (!turnEpoch.settle(epoch)) return
                confidence.markInterrupted()
                clearFinalizeSilence()
                clearWatchdog()
                Log.w(TAG, "Vosk onError: ${e?.javaClass?.simpleName}")
                teardownTurn()
                val acc = accumulated.toString().trim()
                // Text already accumulated is delivered rather than discarded when the decoder
                // errors.
                if (acc.isNotBlank()) deliver(acc) else onError("Didn't catch that")
            }
            override fun onTimeout() {
                if (!turnEpoch.settle(epoch)) return
                confidence.markInterrupted()
                clearFinalizeSilence()
                clearWatchdog()
                Log.i(TAG, "Vosk onTimeout — no speech")
                teardownTurn()
                val acc = accumulated.toString().trim()
                if (acc.isNotBlank()) deliver(acc) else onError("I didn't hear anything")
            }
            private fun finishOk(text: String) {
                if (!turnEpoch.settle(epoch)) return
                clearFinalizeSilence(); clearWatchdog(); teardownTurn(); deliver(text)
            }
            private fun finishNoMatch() {
                if (!turnEpoch.settle(epoch)) return
                clearFinalizeSilence(); clearWatchdog(); teardownTurn(); onError("Didn't catch that")
            }
        }

        val ss = try {
            SpeechService(rec, SAMPLE_RATE)
        } catch (t: Throwable) {
            Log.w(TAG, "Vosk SpeechService create failed (mic?): ${t.javaClass.simpleName}")
            // The epoch is cancelled before teardown, so nothing from this failed start reaches
            // the callers.
            turnEpoch.cancel()
            teardownTurn()
            return false
        }
        speechService = ss
        val started = try {
            ss.startListening(listener)
        } catch (t: Throwable) {
            Log.w(TAG, "Vosk startListening threw: ${t.javaClass.simpleName}")
            turnEpoch.cancel()
            teardownTurn()
            return false
        }
        if (!started) {
            Log.w(TAG, "Vosk startListening returned false")
            turnEpoch.cancel()
            teardownTurn()
            return false
        }
        // The watchdog is armed only after listening actually started; the failure paths above
        // never arm it.
        armWatchdog(onError, epoch)
        Log.i(TAG, "Vosk listening (on-device, offline)")
        return true
    }

    private val accumulated = StringBuilder()
    private val watchdog = android.os.Handler(android.os.Looper.getMainLooper())
    // Finalize-on-silence timer: stops recognition shortly after the user
    // pauses (endpointer fires an inter-sentence pause), so the turn closes
    // promptly instead of waiting for a long pause/watchdog. Cancelled if
    // speech resumes before it fires.
    private val finalizeSilence = android.os.Handler(android.os.Looper.getMainLooper())
    private var endpointAtMs: Long? = null
    private var endpointSegment: String = ""
    private var deliverAccumulated: ((String) -> Unit)? = null

    /** Watchdog: Vosk needs an explicit stop(), and its result can lag it.
     *  Stop the mic at the limit, then give the recognizer a grace window
     *  to finalize; only if that also fails do we cancel + time out so the
     *  turn never stays open. Any result that arrives in the grace window
     *  still delivers normally (the epoch stays open until one of the
     *  listeners settles it). */
    private fun armWatchdog(onError: (String) -> Unit, epoch: Long) {
        // This also removes a pending post-stop grace callback from an earlier turn.
        watchdog.removeCallbacksAndMessages(null)
        watchdog.postDelayed({
            // This uses active(), not settle(), because stop() can still produce onFinalResult,
            // which settles normally. The nested grace callback settles only if nothing arrived.
            // Worst case, the turn closes about 25,000 + 2,000 = 27,000 ms after listening starts.
            if (!turnEpoch.active(epoch)) return@postDelayed
            confidence.markInterrupted()
            Log.i(TAG, "Vosk watchdog: forcing stop after ${MAX_LISTEN_MS}ms")
            clearFinalizeSilence()
            try { speechService?.stop() } catch (e: Exception) { Log.w(TAG, "watchdog stop failed: ${e.javaClass.simpleName}") }
            // Grace window for the recognizer to deliver its final result.
            watchdog.postDelayed({
                if (!turnEpoch.settle(epoch)) return@postDelayed
                Log.w(TAG, "Vosk watchdog: no result after stop — cancelling + timing out")
                teardownTurn()
                val acc = accumulated.toString().trim()
                // The watchdog cannot see listen's local deliver, so it reads it through this
                // field. It is null after release.
                val deliver = deliverAccumulated
                if (acc.isNotBlank() && deliver != null) deliver(acc) else onError("I didn't hear anything")
            }, POST_STOP_RESULT_GRACE_MS)
        }, MAX_LISTEN_MS)
    }

    private fun clearWatchdog() = watchdog.removeCallbacksAndMessages(null)

    /**
     * After each finalized segment (endpointer saw a pause) start a silence
     * timer; if the user doesn't speak again before it fires, stop the mic so
     * the accumulated ask closes now. The grace length comes from the timing
     * policy for the last segment.
     */
    private fun armFinalizeSilence(epoch: Long) {
        finalizeSilence.removeCallbacksAndMessages(null)
        // The delay comes from the timing policy for the last segment's text. FINALIZE_SILENCE_MS
        // only appears in the log message.
        val grace = timing.policy.graceMs(endpointSegment)
        finalizeSilence.postDelayed({
            if (!turnEpoch.active(epoch)) return@postDelayed
            Log.i(TAG, "Vosk finalize-on-silence: ${grace}ms endpoint grace — stopping to finalize")
            // If stop throws, no final result will come. The watchdog remains the backstop that
            // closes the turn.
            try { speechService?.stop() } catch (e: Exception) {
                Log.w(TAG, "finalize-on-silence stop failed: ${e.javaClass.simpleName}"); return@postDelayed
            }
            // onFinalResult (Vosk flushes pending audio) delivers the text.
        }, grace)
    }

    private fun clearFinalizeSilence() = finalizeSilence.removeCallbacksAndMessages(null)

    /** Cancel the current turn without releasing the model. */
    fun cancel() {
        // The epoch is cancelled first, so listener callbacks and posted runnables arriving during
        // teardown are ignored.
        turnEpoch.cancel()
        clearFinalizeSilence()
        clearWatchdog()
        teardownTurn()
    }

    /** Stop Vosk services and recognizers without closing the shared model. */
    private fun teardownTurn() {
        // Each step is guarded separately, so a failing stop or shutdown still lets the
        // recognizers be closed.
        try { speechService?.stop() } catch (t: Throwable) { /* already stopped */ }
        try { speechService?.shutdown() } catch (t: Throwable) { /* already shut */ }
        speechService = null
        try { turnRecognizer?.close() } catch (t: Throwable) { /* already closed */ }
        turnRecognizer = null
        try { controlRecognizer?.close() } catch (t: Throwable) {}; controlRecognizer = null
    }

    /** Feed PCM from [pcmStream] into Vosk on-device recognition. Returns
     *  immediately (feeding runs off the caller thread via SpeechStreamService).
     *  If the recognizer create/start throws synchronously, onError fires and
     *  false is returned. settledStream ensures onResult/onError fire at most
     *  once per stream. */
    fun transcribeStream(
        pcmStream: InputStream,
        onResult: (String) -> Unit,
        onError: (String) -> Unit,
    ): Boolean {
        val m = model
        if (!ready || m == null) { onError("model not ready"); return false }
        // A new stream supersedes and reclaims any prior in-flight stream.
        stopStream()
        val rec = try {
            Recognizer(m, SAMPLE_RATE)
        } catch (t: Throwable) {
            onError("recognizer create failed: ${t.message}"); return false
        }
        streamRecognizer = rec
        var settledStream = false
        val acc = StringBuilder()
        val listener = object : RecognitionListener {
            override fun onPartialResult(hypothesis: String) {}
            override fun onResult(hypothesis: String) {
                // Accumulate this segment but keep decoding — same multi-
                // sentence behavior as the live-mic path above.
                val t = parse(hypothesis, "text")
                if (t.isNotBlank()) { if (acc.isNotEmpty()) acc.append(' '); acc.append(t) }
            }
            override fun onFinalResult(hypothesis: String) {
                // Only the first of onFinalResult and onError reports for this stream.
                if (settledStream) return
                settledStream = true
                val t = parse(hypothesis, "text")
                if (t.isNotBlank()) { if (acc.isNotEmpty()) acc.append(' '); acc.append(t) }
                // The stream is torn down before the callback, so the callback may start a new
                // stream.
                if (streamRecognizer === rec) stopStream()
                val full = acc.toString().trim()
                if (full.isNotBlank()) onResult(full) else onError("empty transcript")
            }
            override fun onError(e: Exception?) {
                if (settledStream) return
                settledStream = true
                if (streamRecognizer === rec) stopStream()
                onError("stream error: ${e?.message}")
            }
            override fun onTimeout() {}
        }
        return try {
            val ss = SpeechStreamService(rec, pcmStream, SAMPLE_RATE)
            streamService = ss
            ss.start(listener)
            true
        } catch (t: Throwable) {
            stopStream()
            onError("stream start failed: ${t.message}")
            false
        }
    }

    private var streamService: SpeechStreamService? = null
    private var streamRecognizer: Recognizer? = null
    private fun stopStream() {
        try { streamService?.stop() } catch (t: Throwable) { /* active stream reclaimed */ }
        streamService = null
        try { streamRecognizer?.close() } catch (t: Throwable) { /* already closed */ }
        streamRecognizer = null
    }

    fun release() { releaseOwnedModel(closeModel = true) }

    /** Release turn and stream resources without closing the model. */
    internal fun releasePreservingModel() = releaseOwnedModel(closeModel = false)

    private fun releaseOwnedModel(closeModel: Boolean) {
        // The model epoch is cancelled first, so an unpack still in progress discards its model
        // instead of repopulating the fields cleared below.
        modelEpoch.cancel()
        clearFinalizeSilence()
        clearWatchdog()
        turnEpoch.cancel()
        // The reference is dropped so the closure over the caller's onResult is not kept after
        // release.
        deliverAccumulated = null
        teardownTurn()
        stopStream()
        // When the model is preserved, only the reference is dropped; it is not closed here.
        if (closeModel) {
            try { model?.close() } catch (t: Throwable) { /* freed */ }
        }
        model = null
        ready = false
        loading = false
    }

    /**
     * This returns "" for null, blank or malformed JSON or a missing field. Callers treat "" as no
     * speech.
     */
    private fun parse(json: String?, field: String): String {
        if (json.isNullOrBlank()) return ""
        return try { JSONObject(json).optString(field, "").trim() } catch (t: Throwable) { "" }
    }

    companion object {
        private const val TAG = "VoskStt"
        // Bundled small English model asset and its unpack target directory.
        const val MODEL_ASSET_DIR = "model-en-us-small"
        const val MODEL_TARGET_DIR = "model-en-us-small"
        /**
         * The same 16 kHz rate is used for the mic, stream and stop-decoder recognizers.
         */
        const val SAMPLE_RATE = 16000.0f
        // App-side finalize-on-silence boundary, reported in the endpointer log.
        const val FINALIZE_SILENCE_MS = 1800L

        // Vosk endpointer delays — setEndpointerDelays(startMax, trailingSilence,
        // maxUtterance), all in seconds.
        const val ENDPOINT_START_MAX_S = 5.0f
        /**
         * A 0.7 s pause ends a Vosk segment. The app-side grace then decides whether the whole
         * turn is closed.
         */
        const val ENDPOINT_TRAILING_SILENCE_S = 0.7f
        /**
         * This cap is shorter than the 25 s watchdog, so one long utterance is segmented before
         * the forced stop.
         */
        const val ENDPOINT_MAX_UTTERANCE_S = 20.0f

        // Hard cap on a single push-to-talk listen before the watchdog forces a stop.
        private const val MAX_LISTEN_MS = 25_000L
        // After the forced stop, wait this much longer for a late result, then
        // cancel + time out. Any real result that lands in the window still delivers.
        private const val POST_STOP_RESULT_GRACE_MS = 2_000L
    }
}

// The served Vosk 0.3.45 Recognizer has no endpointer hints: these throw, and the callers keep
// Vosk's defaults with the app-side silence timer, as their catch blocks say.
private fun Recognizer.setEndpointerMode(mode: Int): Unit =
    throw UnsupportedOperationException("Vosk endpointer mode $mode")

private fun Recognizer.setEndpointerDelays(startMax: Float, end: Float, max: Float): Unit =
    throw UnsupportedOperationException("Vosk endpointer delays $startMax/$end/$max")
