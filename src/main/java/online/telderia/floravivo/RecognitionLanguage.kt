package online.telderia.floravivo

import android.content.Intent
import android.os.Build
import android.speech.RecognizerIntent

/**
 * Writes the speech-recogniser language extras for one [VoiceLanguage.Setting]
 * onto [intent].
 *
 * Any previous detection/switch extras are cleared first. When the setting
 * pins a recognition tag, it is set as both the language and the language
 * preference. Otherwise those extras are removed, and on API 34+ automatic
 * language detection is enabled with balanced language switching.
 */
object RecognitionLanguage {

    fun apply(
        intent: Intent,
        setting: VoiceLanguage.Setting,
        sdk: Int = Build.VERSION.SDK_INT,
    ) {
        // These are cleared on every call so that an intent reused after an unpinned setting does
        // not keep detection on once a tag is pinned.
        intent.removeExtra("android.speech.extra.ENABLE_LANGUAGE_DETECTION")
        intent.removeExtra("android.speech.extra.ENABLE_LANGUAGE_SWITCH")
        val pinned = VoiceLanguage.recognitionTag(setting)
        if (pinned != null) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, pinned)
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, pinned)
        } else {
            intent.removeExtra(RecognizerIntent.EXTRA_LANGUAGE)
            intent.removeExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE)
            // Below API 34 an unpinned setting leaves the intent with no language extras at all.
            if (sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                intent.putExtra("android.speech.extra.ENABLE_LANGUAGE_DETECTION", true)
                intent.putExtra("android.speech.extra.ENABLE_LANGUAGE_SWITCH", "balanced")
            }
        }
    }
}
