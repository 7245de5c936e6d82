/*
 * Builds a view model that holds a brain config store and an anonymous ListenControl. The
 * ListenControl answers a listening flow's queries from the current UI state and passes its
 * callbacks on to voice, wake and turn handling. It keeps no state of its own.
 */
package online.telderia.floravivo

// Left over from the FloraViewModel merge: foreign wiring not taken into FloraViewModel.kt. Excluded from the build.

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import online.telderia.floravivo.byok.BrainConfigStore

class FloraViewModel(application: Application) : AndroidViewModel(application) {
    internal val brainConfig = BrainConfigStore(application, BrainConfigLegacy.preferences(application))

    private val listenControl = object : ListenControl {
        // These getters read _ui.value again on each access instead of caching it, so callers see
        // the state as it is at that moment.
        override val busy get() = _ui.value.busy
        override val text get() = _ui.value.text
        override val mounted get() = _ui.value.mounted
        override fun cancelFinalWatchdog() = voice.cancelFinalWatchdog()
        override fun partial(said: String) = update { it.copy(text = said) }
        override fun pause() = wake.pause()
        override fun story(seconds: Int) = voice.story(seconds)
        override fun failTurn(message: String, purpose: String, speechStops: Boolean) = failCurrentTurn(message, purpose, speechStops)
        override fun startTurn(fromConversation: Boolean, trigger: String) = this@FloraViewModel.startTurn(fromConversation, trigger)
        // Clears partial and the TTS fields as mood becomes THINKING, so a new turn starts without
        // leftover transcript or speech state.
        override fun busy() = update {
            it.copy(mood = Mood.THINKING,
                status = "Getting ready...", partial = "",
                tts = "", ttsActive = false)
        }
        override fun displayCommand(command: String) = update { it.copy(inputText = command) }
        override fun thinking() = update {
            it.copy(status = "Thinking...", result = "")
        }
        // Memory extraction is skipped while memoryClearing is set.
        override fun refine() { if (!memoryClearing) extractMemories() }
        override fun speakReply() = speakReplyTts()
        override fun idleStatus(state: FloraUiState) = this@FloraViewModel.idleStatus(state)
        // Wake is renewed only if all six checks pass; if any one of them is false, the call does
        // nothing.
        override fun renew() { if (BuildConfig.BYOK && _ui.value.nativeLiveVoice && onScreen && !onDeviceOnly && wake.canWake() && _ui.value.powerMode.wakeOnForeground) wake.renew() }
    }
}
