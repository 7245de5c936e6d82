package online.telderia.floravivo

import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * Private text (a reminder, the owner's Guard message) is read out by an on-device voice unless
 * online voices are allowed: never sent to a network voice behind the owner's back.
 */
object ReminderSpeechPrivacy {
    /** Readies [engine] for private text; false when no voice may read it. */
    fun prepare(engine: TextToSpeech, onlineVoiceAllowed: () -> Boolean): Boolean {
        if (runCatching(onlineVoiceAllowed).getOrDefault(false)) return true
        if (runCatching { engine.voice?.isNetworkConnectionRequired == false }.getOrDefault(false)) return true
        val offline = runCatching { engine.voices }.getOrNull().orEmpty().filter {
            !it.isNetworkConnectionRequired &&
                it.features?.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED) != true
        }
        val voice = offline.firstOrNull { it.locale.language == Locale.getDefault().language }
            ?: offline.firstOrNull() ?: return false
        return runCatching { engine.setVoice(voice) == TextToSpeech.SUCCESS }.getOrDefault(false)
    }
}
