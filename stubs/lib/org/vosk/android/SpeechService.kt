// Stand-in for vosk-android's org.vosk.android (not served by any registry): only what VoskStt calls.
package org.vosk.android

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.IOException
import org.vosk.Recognizer

/** Feeds the microphone to [recognizer] on a thread of its own and reports on the main thread. */
class SpeechService(private val recognizer: Recognizer, private val sampleRate: Float) {
    private val main = Handler(Looper.getMainLooper())
    private val bufferSize = (sampleRate * 0.2f).toInt()
    @SuppressLint("MissingPermission")
    private val recorder = AudioRecord(
        MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRate.toInt(),
        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2,
    ).also {
        if (it.state == AudioRecord.STATE_UNINITIALIZED) {
            it.release()
            throw IOException("Failed to initialize recorder. Microphone might be already in use.")
        }
    }
    @Volatile private var thread: Thread? = null
    @Volatile private var running = false

    /**
     * Runs with no time limit and never calls onTimeout; vosk-android also has a startListening
     * overload with a timeout, which ends in onTimeout.
     */
    fun startListening(listener: RecognitionListener): Boolean {
        if (thread != null) return false
        running = true
        thread = Thread {
            val buffer = ShortArray(bufferSize)
            recorder.startRecording()
            if (recorder.recordingState == AudioRecord.RECORDSTATE_STOPPED) {
                recorder.stop()
                main.post { listener.onError(IOException("Failed to start recording. Microphone might be already in use.")) }
                return@Thread
            }
            while (running) {
                val n = recorder.read(buffer, 0, buffer.size)
                if (n < 0) {
                    main.post { listener.onError(IOException("error reading audio buffer")) }
                    break
                }
                if (recognizer.acceptWaveForm(buffer, n)) {
                    val result = recognizer.result
                    main.post { listener.onResult(result) }
                } else {
                    val partial = recognizer.partialResult
                    main.post { listener.onPartialResult(partial) }
                }
            }
            recorder.stop()
            val last = recognizer.finalResult
            main.post { listener.onFinalResult(last) }
        }.also { it.start() }
        return true
    }

    /** Stops listening; the final result is delivered. */
    fun stop(): Boolean {
        val t = thread ?: return false
        running = false
        if (Thread.currentThread() != t) t.join()
        thread = null
        return true
    }

    fun shutdown() {
        stop()
        recorder.release()
    }
}
