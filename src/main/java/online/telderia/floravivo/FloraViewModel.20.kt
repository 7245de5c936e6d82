package online.telderia.floravivo

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import online.telderia.floravivo.hands.HandsMatch
import online.telderia.floravivo.phonedata.PhoneDataController

class FloraViewModel(application: Application) : AndroidViewModel(application) {
  private val appContext = application.applicationContext
  private val _ui = MutableStateFlow(FloraUiState())
  private val convLog = ConvLog(appContext)
  private val voice = Voice(appContext)
  private val listenControl = ListenControl(voice) { _ui.update(it) }

  /** Generation of the current listening turn; callbacks from another turn are ignored. */
  private var listenGeneration = 0L
  @Volatile
  private var conversationActive = false
  @Volatile
  private var pendingTap: PendingTap? = null
  private lateinit var phoneData: PhoneDataController

  private fun onMicOpened(gen: Long, trigger: String) {
    // A callback from an earlier listening turn must not change the state of the current one.
    if (gen != listenGeneration) return
    listenControl.micReady()
    convLog.event("mic_open", "trigger=$trigger ready=audio")
    update {
      it.copy(
        mood = Mood.LISTENING,
        status = "Listening...",
        interim = "",
        listeningAudible = true,
      )
    }
  }

  private fun onRecognized(gen: Long, said: String) {
    if (gen != listenGeneration) return
    // When the voice has no stored recognition for this text, build a plain one tagged with the
    // last STT engine.
    val recognition = voice.takeRecognition(said) ?: SpeechRecognitionQuality(said, voice.lastSttEngine)
    acceptRecognizedSpeech(recognition)
  }

  private fun acceptRecognizedSpeech(recognition: SpeechRecognitionQuality) {
    // Clearing pendingRetrySpeech here means a retry prompt lasts for one turn; the next accepted
    // speech wipes it before the policy checks run.
    update {
      it.copy(
        interim = "",
        heardSpeech = recognition.text,
        heardFinalId = it.heardFinalId + 1,
        listeningAudible = false,
        pendingRetrySpeech = "",
      )
    }
    // A confirmation for a pending tap, or a phone-data request that was not clearly refused.
    val bypass = pendingTap?.let { HandsMatch.confirmReply(recognition.text) == true } == true ||
      (phoneData.routes(recognition.text) && HandsMatch.confirmReply(recognition.text) != false)
    if (SpeechReviewPolicy.needsReview(recognition, bypass)) {
      // Cancel the routed phone-data action or pending tap here so the review screen cannot carry
      // it forward; Send then only submits text.
      if (bypass) phoneData.cancel()
      showKeyboard()
      update {
        it.copy(
          mood = Mood.IDLE,
          status = "Check what I heard",
          sttError = false,
          pendingMessageReview = recognition.text,
          pendingMessageReason = SpeechReviewPolicy.message(recognition),
        )
      }
      // This must follow the update above, because it overwrites the reason that update set from
      // the review policy.
      if (bypass) update {
        it.copy(pendingMessageReason = "I could not verify that action or confirmation. I have cancelled the pending action. Ask for the original action again; Send will not approve it.")
      }
      return
    }
    if (SpeechReviewPolicy.needsSpokenRetry(recognition)) {
      update {
        it.copy(pendingRetrySpeech = recognition.text)
      }
      speakLine(
        "I may have misheard. Please say that again, or tap Type if you'd like to correct the words.",
        Mood.IDLE,
        null,
        null,
        true,
      )
      return
    }
    onTranscript(recognition.text)
  }

  private fun onMicClosedTranscribing(gen: Long) {
    if (gen != listenGeneration) return
    convLog.event("mic_close", "reason=transcribing")
    update {
      it.copy(
        interim = "",
        mood = Mood.THINKING,
        status = "Transcribing..." ,
        listeningAudible = false,
      )
    }
  }

  private fun onSpeechStarted(gen: Long, trigger: String) {
    // Speech activity after the mic has closed is ignored as well as stale turns.
    if (gen != listenGeneration || !_ui.value.micOpen) return
    if (listenControl.markSpeechStarted()) {
      convLog.event("listen_speech", "trigger=$trigger preservesUtterance=true")
    }
  }

  private fun onPossibleSpeech(gen: Long, trigger: String) {
    if (gen != listenGeneration || !_ui.value.micOpen) return
    listenControl.markPossibleSpeech(Clocks.elapsed())
    convLog.event("listen_activity", "trigger=$trigger candidate=true awayCapMs=2200")
  }

  private fun onStopCommand(gen: Long, command: String) {
    if (gen != listenGeneration || !_ui.value.micOpen) return
    convLog.event("stop_listening_intent", "source=control_decoder")
    pushUser(command)
    stopListeningByOwner("voice_stop", explicit = true)
  }

  private fun onPartial(gen: Long, partial: String) {
    if (gen != listenGeneration) return
    if (partial.isNotBlank()) listenControl.markSpeechStarted()
    // A stop phrase in a partial ends listening before any final result arrives, so the interim
    // text is never shown.
    if (StopListeningIntent.matchesPartial(partial)) {
      convLog.user("voice", partial)
      pushUser(partial)
      convLog.event("stop_listening_intent", "source=partial")
      stopListeningByOwner("voice_stop", explicit = true)
      return
    }
    update { it.copy(interim = partial) }
  }

  private fun onSttError(gen: Long, err: String) {
    if (gen != listenGeneration) return
    convLog.event("stt_error", err)
    update {
      it.copy(
        mood = Mood.IDLE,
        status = err,
        interim = "",
        listeningAudible = false,
        sttError = false,
      )
    }
    // An STT error ends the conversation, so only wake listening can start the next turn.
    conversationActive = false
    resumeWakeIfAllowed()
  }
}
