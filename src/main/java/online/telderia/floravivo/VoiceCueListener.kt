package online.telderia.floravivo

import android.speech.tts.UtteranceProgressListener

/**
 * Forwards platform utterance progress to the voice's cue callbacks and its reply-speech tracker.
 */
class VoiceCueListener internal constructor(private val voice: Voice) : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) { utteranceId?.let { voice.replySpeech.onStart(it) {} } }

    override fun onDone(utteranceId: String?) {
        voice.fireCueDone(utteranceId)
        utteranceId?.let { voice.replySpeech.onDone(it) {} }
    }

    @Deprecated("deprecated")
    override fun onError(utteranceId: String?) {
        // An errored utterance still fires the cue-done callback, so anything waiting on that cue
        // is released just as on success.
        voice.fireCueDone(utteranceId)
        utteranceId?.let(voice.replySpeech::fail)
    }

    override fun onRangeStart(utteranceId: String?, start: Int, end: Int, frame: Int) {
        utteranceId?.let { voice.replySpeech.range(it, start, end) }
    }
}
