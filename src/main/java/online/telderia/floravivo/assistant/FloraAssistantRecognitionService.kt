/*
 * Answers every start and stop request with a client error and ignores cancellation, so it never
 * delivers recognition results.
 */
package online.telderia.floravivo.assistant

import android.content.Intent
import android.speech.RecognitionService
import android.speech.SpeechRecognizer

class FloraAssistantRecognitionService : RecognitionService() {
    override fun onStartListening(recognizerIntent: Intent?, listener: Callback) {
        listener.error(SpeechRecognizer.ERROR_CLIENT)
    }
    override fun onStopListening(listener: Callback) {
        listener.error(SpeechRecognizer.ERROR_CLIENT)
    }
    override fun onCancel(listener: Callback) = Unit
}
