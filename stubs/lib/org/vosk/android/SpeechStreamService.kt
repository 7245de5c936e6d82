// Stand-in for vosk-android's org.vosk.android (not served by any registry): only what VoskStt calls.
package org.vosk.android

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.io.InputStream
import org.vosk.Recognizer

/** Feeds 16-bit PCM from [input] to [recognizer] and reports on the main thread. */
class SpeechStreamService(
    private val recognizer: Recognizer,
    private val input: InputStream,
    private val sampleRate: Float,
) {
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var thread: Thread? = null
    @Volatile private var running = false

    fun start(listener: RecognitionListener) {
        running = true
        thread = Thread {
            val buffer = ByteArray((sampleRate * 0.4f).toInt())
            try {
                while (running) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    if (recognizer.acceptWaveForm(buffer, n)) {
                        val result = recognizer.result
                        main.post { listener.onResult(result) }
                    } else {
                        val partial = recognizer.partialResult
                        main.post { listener.onPartialResult(partial) }
                    }
                }
                val last = recognizer.finalResult
                main.post { listener.onFinalResult(last) }
            } catch (e: IOException) {
                main.post { listener.onError(e) }
            }
        }.also { it.start() }
    }

    fun stop() {
        running = false
        thread?.takeIf { it != Thread.currentThread() }?.join()
        thread = null
    }
}
