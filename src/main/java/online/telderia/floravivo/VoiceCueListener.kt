/*
 * Relays platform utterance events to Voice: start and range reach only replySpeech, while done
 * and error both fire the cue-done callback first, so cue listeners see an error as a finish.
 */
package online.telderia.floravivo

import android.speech.tts.UtteranceProgressListener

/**
 * Forwards platform utterance progress to the voice's cue callbacks and its reply-speech tracker.
 */
class VoiceCueListener internal constructor(private val voice: Voice) : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) { voice.replySpeech.onStart(utteranceId) }

    override fun onDone(utteranceId: String?) {
        voice.fireCueDone(utteranceId)
        voice.replySpeech.onDone(utteranceId)
    }

    @Deprecated("deprecated")
    override fun onError(utteranceId: String?) {
        voice.fireCueDone(utteranceId)
        // Errors call fail instead of onDone, so the tracker can tell a failed utterance from a
        // finished one.
        voice.replySpeech.fail(utteranceId)
    }

    override fun onRangeStart(utteranceId: String?, start: Int, end: Int, frame: Int) {
        voice.replySpeech.range(utteranceId, start, end)
    }
}
