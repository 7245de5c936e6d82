// Stand-in for vosk-android's org.vosk.android (not served by any registry): only what VoskStt calls.
package org.vosk.android

/** Results of a recognition: hypotheses are Vosk's JSON strings. */
interface RecognitionListener {
    fun onPartialResult(hypothesis: String)
    fun onResult(hypothesis: String)
    fun onFinalResult(hypothesis: String)
    fun onError(exception: Exception?)
    fun onTimeout()
}
