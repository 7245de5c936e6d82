package online.telderia.floravivo

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.android.RecognitionListener
import org.vosk.android.SpeechService

/**
 * "Hey Flora" listener on the loaded offline model, decoding only [VoskWake.GRAMMAR].
 * [start]/[stop] switch it on and off; [pause]/[resume] release and retake the microphone
 * while it stays on. Callbacks run on the main thread.
 */
class WakeListener(private val context: Context, private val model: () -> Model?) {
    var onWake: () -> Unit = {}
    var onWakeCancelled: () -> Unit = {}
    var ownerAttention: () -> Boolean = { false }
    var onHeard: (String, Double, Boolean) -> Unit = { _, _, _ -> }
    var onUnavailable: (String) -> Unit = {}
    val engine = "vosk"

    private val main = Handler(Looper.getMainLooper())
    private var service: SpeechService? = null
    private var recognizer: Recognizer? = null
    @Volatile private var handoff = false

    val isAvailable: Boolean get() = model() != null
    @Volatile var isEnabled = false
        private set

    fun isListening(): Boolean = service != null
    fun isHandoffPending(): Boolean = handoff

    fun start() { isEnabled = true; resume() }

    fun stop() { isEnabled = false; pause() }

    fun pause() {
        runCatching { service?.shutdown() }
        runCatching { recognizer?.close() }
        service = null; recognizer = null
    }

    fun resume() {
        if (!isEnabled || service != null || handoff) return
        val m = model() ?: return
        try {
            val rec = Recognizer(m, VoskStt.SAMPLE_RATE, VoskWake.GRAMMAR).apply { setWords(true) }
            recognizer = rec
            service = SpeechService(rec, VoskStt.SAMPLE_RATE).also { it.startListening(listener) }
        } catch (t: Throwable) {
            pause(); isEnabled = false
            onUnavailable("Wake word unavailable: the microphone could not be opened.")
        }
    }

    private val listener = object : RecognitionListener {
        override fun onPartialResult(hypothesis: String) {}
        override fun onResult(hypothesis: String) = heard(hypothesis)
        override fun onFinalResult(hypothesis: String) = heard(hypothesis)
        override fun onError(exception: Exception?) { pause() }
        override fun onTimeout() {}
    }

    private fun heard(json: String) {
        val h = VoskWake.parse(json) ?: return
        if (!VoskWake.isCandidate(h)) return
        // An attentive owner may address Flora with a repeated wake phrase.
        val accepted = if (ownerAttention()) VoskWake.acceptAddressed(h) else VoskWake.accept(h)
        onHeard(h.text, h.minConf, accepted)
        if (!accepted) return
        // The microphone is released before the turn takes it.
        handoff = true
        pause()
        main.post {
            handoff = false
            if (isEnabled) onWake() else onWakeCancelled()
        }
    }
}
