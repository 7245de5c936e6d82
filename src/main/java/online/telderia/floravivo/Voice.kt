/*
 * Coordinates the assistant's voice: phone text-to-speech with voice selection, cloud reply speech
 * that falls back to the phone, short acknowledgements and cues, and one-shot speech recognition.
 * Every public speaking, stopping and release call is funnelled onto the main looper, where a
 * ReplySpeechOwner decides which reply may still raise start, done, failure and range callbacks.
 * Listening runs under a single ListenEpoch. Vosk is tried first and the platform SpeechRecognizer
 * is the fallback, and with cloud dictation on, captured PCM is uploaded on one worker thread,
 * with the local transcript winning after 10 seconds. init() must run before anything is spoken,
 * and release() tears down every handle.
 */
package online.telderia.floravivo

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import online.telderia.floravivo.byok.SpeechUpload
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * On-device voice: speech-to-text (Vosk / SpeechRecognizer) and text-to-speech (TTS).
 *
 * Speaking, cues, stopping and release marshal onto the main thread. Cloud
 * dictation uploads run on a single background worker and post their outcome
 * back to the main thread.
 */
class Voice(private val context: Context) {

  /**
   * Null until init() creates the engine. ttsReady only turns true inside the engine's init
   * callback, so speech requested before that is rejected, or completed at once for cues.
   */
  private var tts: TextToSpeech? = null
  private var ttsReady = false

  /** Cloud (ElevenLabs) reply speech. */
  private val outputSpeech = CloudSpeech(context.applicationContext)
  /**
   * Supplies the cloud voice settings, destructured in speakImpl as api key, voice id and model
   * id. A null result skips the cloud path, and the reply goes to the phone engine.
   */
  var elevenConfig: () -> Triple<String, String, String>? = { null }

  /** Quality of the most recent completed recognition, taken once by [takeRecognition]. */
  private val completedRecognition = AtomicReference<SpeechRecognitionQuality?>(null)
  /**
   * Which path produced the last result: "vosk", "vosk-fallback", "vosk-control-final",
   * "platform", or the cloudDictationEngine() label. It is written only when a result is
   * delivered.
   */
  @Volatile var lastSttEngine: String = ""
    private set

  /**
   * Receives short event names such as "eleven_request", "eleven_fallback" or "phone_tts_failed".
   * onRecognitionEvent receives "local_stop upload=false" when a spoken stop command settles
   * locally.
   */
  var onOutputEvent: ((String) -> Unit)? = null
  var onRecognitionEvent: ((String) -> Unit)? = null

  /**
   * getAndSet clears the slot before the text is compared, so the quality can be taken at most
   * once. A mismatched text consumes it too and returns null.
   */
  internal fun takeRecognition(text: String): SpeechRecognitionQuality? {
    val recognition = completedRecognition.getAndSet(null)
    return recognition?.takeIf { it.text == text }
  }

  /** The bundled offline Vosk recognizer; the platform recognizer is the fallback. */
  val vosk = VoskStt(context)
  /** Whether recorded speech may be uploaded for cloud dictation. */
  var cloudDictationEnabled: () -> Boolean = { false }
  /**
   * Read once per listen() call and passed to SttRoute to decide both cloud upload and whether
   * Vosk goes first.
   */
  var networkAvailable: () -> Boolean = { true }
  /**
   * Checked on each routing decision and again at the start of every platform attempt. Turning it
   * off between an attempt and its retry ends the turn with an error instead of retrying.
   */
  @Volatile var platformRecognizerAllowed: () -> Boolean = { true }
  /** Engine label recorded when cloud dictation produced usable text. */
  var cloudDictationEngine: () -> String = { "chatgpt-dictation" }
  /**
   * Runs on the speech worker thread with the WAV bytes and its SpeechUpload handle, and returns a
   * transcript or null. An exception counts as null, and listen() zero-fills the bytes afterwards
   * either way.
   */
  var cloudDictation: ((ByteArray, SpeechUpload) -> String?)? = null
  /** False while another audio session owns output and the microphone. */
  var ordinaryAudioAllowed: () -> Boolean = { true }
  /**
   * One thread with a single queue slot: one upload can run while one waits. A further submit
   * throws RejectedExecutionException, which listen() turns into the local-transcript fallback.
   */
  private val speechExecutor = ThreadPoolExecutor(
    1,
    1,
    0L,
    TimeUnit.MILLISECONDS,
    ArrayBlockingQueue(1),
  )
  /**
   * The in-flight upload and its task. finish() and cancelListening() clear both, so at most one
   * upload is tracked at a time.
   */
  private var speechUpload: SpeechUpload? = null
  private var speechFuture: Future<*>? = null
  /** Last utterance captured for upload, cleared whenever its owner stops. */
  private var capturedPcm: PcmUtterance? = null
  /**
   * Both handlers post to the main looper but are kept apart. clearWatchdog() wipes every watchdog
   * post (timeouts, partials, upload results) without dropping speech actions queued on
   * speechMain, and releaseMain() clears speechMain alone.
   */
  private val watchdog = Handler(Looper.getMainLooper())
  private val speechMain = Handler(Looper.getMainLooper())

  /**
   * Read by emitPartial before it posts. cancelListening() nulls it, so partials arriving after a
   * cancel have nowhere to go.
   */
  @Volatile private var partialSink: ((String) -> Unit)? = null
  private var speechStartedSink: (() -> Unit)? = null
  private var acousticActivitySink: (() -> Unit)? = null
  private var micReadySink: (() -> Unit)? = null
  private var micPreparingSink: (() -> Unit)? = null
  private var recognizer: SpeechRecognizer? = null

  /**
   * Already on the main looper, the action runs inline, which keeps caller order. For example,
   * speak() followed by stopSpeaking() from the main thread executes in that order without an
   * extra hop.
   */
  private fun onMain(action: () -> Unit) {
    if (Looper.myLooper() == speechMain.looper) action() else speechMain.post { action() }
  }

  /** Owns which utterance may emit speech, completion, failure, or ducking callbacks. */
  internal val replySpeech = ReplySpeechOwner(
    enqueue = { action -> speechMain.post { action() } },
    stopEngine = { runCatching { tts?.stop() } },
    releaseAudio = ::abandonDuckFocus,
    onStart = { onSpeakStart?.invoke() },
    onDone = { onSpeakDone?.invoke() },
    onFailure = {
      onOutputEvent?.invoke("phone_tts_failed")
      onSpeakFailed?.invoke()
    },
    onRange = { start, end -> onSpeakRange?.invoke(start, end) },
  )

  /** One current listening epoch covering all engines as well as the watchdog. */
  private val listenEpoch = ListenEpoch()
  /**
   * Incremented only on the main thread in speakCueMain, giving ids "flora-cue-1", "flora-cue-2"
   * and so on, which key cueDoneCallbacks.
   */
  private var cueSerial = 0L

  /**
   * True while our transient focus request is held, so it is never requested
   * twice before being abandoned.
   */
  @Volatile private var holdingFocus = false

  /** The focus request currently held; its change callbacks are ignored. */
  @Volatile
  private var focusRequest: AudioFocusRequest? = null

  /**
   * A missing audio service leaves this null, which turns both focus methods into no-ops.
   */
  private val audioManager: AudioManager? by lazy {
    context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
  }

  // A lost transient focus while TTS is playing is not actionable.
  private val focusChangeListener = AudioManager.OnAudioFocusChangeListener { }

  /**
   * Duck other audio with transient focus and tag the speech as an assistant
   * voice. A no-op while focus is already held. Fail-soft: a missing/throwing
   * audio service never takes down the voice layer.
   */
  private fun requestDuckFocus() {
    // Without an AudioManager no focus is requested, and holdingFocus stays false.
    val am = audioManager ?: return
    if (holdingFocus) return
    val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
      .setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_ASSISTANT)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build(),
      )
      .setOnAudioFocusChangeListener(focusChangeListener)
      .build()
    // Stored before the request is made, so the request object exists for abandonDuckFocus once a
    // grant sets holdingFocus.
    focusRequest = request
    // Tolerant of AudioManager implementations throwing — fall back to
    // "not granted" so we never claim a duck we didn't actually get.
    val granted = try {
      am.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    } catch (e: Exception) { Log.w("Voice", "requestAudioFocus failed: " + e.javaClass.simpleName); false }
    // Only a granted request marks focus as held. A refused or throwing request leaves
    // holdingFocus false, so abandonDuckFocus returns early and the next requestDuckFocus builds a
    // fresh request.
    holdingFocus = granted
  }

  /**
   * Also used as ReplySpeechOwner's releaseAudio hook, so an owned reply finishing or failing
   * gives up the duck.
   */
  private fun abandonDuckFocus() {
    val am = audioManager ?: return
    if (!holdingFocus) return
    // Cleared before the abandon call, so a throwing abandon still counts as released and is not
    // attempted twice.
    holdingFocus = false
    try {
      focusRequest?.let { am.abandonAudioFocusRequest(it) }
    } catch (e: Exception) {
      Log.w("Voice", "abandonAudioFocus failed: " + e.javaClass.simpleName)
    }
    focusRequest = null
  }

  /**
   * Runs a cue's completion on the main thread, and only while ordinary audio
   * is still allowed, so a stale cue cannot restart listening.
   */
  internal fun fireCueDone(cueId: String?) {
    // Posting defers the callback even when called from the main thread, as in speakCueMain's
    // failure path, so it runs after that method returns. remove() makes each cue complete at most
    // once, although onDone and onError can both report the same id. Ids never registered, such as
    // acks and reply segments, return here.
    speechMain.post {
      val done = cueId?.let { cueDoneCallbacks.remove(it) } ?: return@post
      if (ordinaryAudioAllowed()) done()
    }
  }

  /**
   * Kept already clamped to 0.5..2.0 by setVoiceProfile. Pitch is reapplied before every reply and
   * after every stop.
   */
  @Volatile private var ttsRate = 1.0f
  @Volatile private var ttsPitch = 1.0f
  /** Volume used for whispered segments. */
  @Volatile private var whisperVolume = 0.35f

  @Volatile private var preferNetworkVoice: Boolean = true
  /**
   * By default this follows preferNetworkVoice, but it can be replaced. phoneOnlineVoiceAllowed
   * treats a throwing replacement as false.
   */
  var onlineVoiceAllowed: () -> Boolean = { preferNetworkVoice }

  /**
   * Blank means automatic selection through selectBestVoice. The offline reply policy considers it
   * only for English targets.
   */
  @Volatile private var manualVoiceName: String = "" // "" = auto

  private fun phoneOnlineVoiceAllowed(): Boolean =
    try { onlineVoiceAllowed() } catch (e: Exception) { false }

  /**
   * Gate for acks and cues. If ReplyVoicePolicy invokes the lambda, it switches the engine to an
   * offline English voice as a side effect, through selectOfflineReplyVoice.
   */
  private fun shortUtteranceVoiceReady(): Boolean =
    ReplyVoicePolicy.phoneUtteranceAllowed(phoneOnlineVoiceAllowed()) {
      selectOfflineReplyVoice(LanguageDetect.Lang.ENGLISH)
    }

  /**
   * Called with the target language when a reply is shown as text rather than spoken in that
   * language: the honest fallback, or an offline route with no usable offline voice.
   */
  var onScreenOnlyReply: ((LanguageDetect.Lang) -> Unit)? = null

  /** Language setting used for recognition and for the reply voice. */
  fun setLanguageSetting(setting: VoiceLanguage.Setting) { languageSetting = setting }
  /**
   * Read by speakImpl to resolve the reply language, by SttRoute.voskFirst, and by
   * RecognitionLanguage when building the platform intent.
   */
  @Volatile private var languageSetting: VoiceLanguage.Setting = VoiceLanguage.Setting.AUTO

  /**
   * Allow network-backed voices, or keep playback on the on-device voices.
   * Re-selects the voice on change.
   */
  fun setPreferNetworkVoice(on: Boolean) {
    // Before init completes the value is only stored. The init callback's applyVoiceChoice picks
    // it up later.
    preferNetworkVoice = on
    if (ttsReady) applyVoiceChoice()
  }

  /** Pin a specific TTS voice by name, or "" for auto. Re-selects immediately. */
  fun setManualVoice(name: String) {
    // Trimmed so a name with stray spaces still matches a voice exactly.
    manualVoiceName = name.trim()
    if (ttsReady) applyVoiceChoice()
  }

  /**
   * The English voices the engine actually offers, for the picker. [VoiceOption]
   * is (engine `name`, human `label`); the `name` is what setVoice matches.
   *
   * Offline/online variants of one speaker collapse to one entry, preferring
   * the offline one, and the sort floats South Africa, then UK, then US to the
   * top. Capped at [cap]. Fail-soft: if the TTS isn't up or the enumeration
   * throws, returns an empty list.
   */
  fun listVoices(cap: Int = 24): List<VoiceOption> {
    // Without an engine the list is empty. An exception from enumeration or labelling also yields
    // an empty list rather than a partial one.
    val engine = tts ?: return emptyList()
    return try {
      val voices = engine.voices ?: emptySet()
      val rawEnglishVoices = voices
        .filter { it.locale.language == "en" }
        // Drop voices flagged "not installed" (stubs the picker can't set).
        .filter { v ->
          val installed = v.features?.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED) != true
          // With network voices off, voices that need a connection are dropped before grouping, so
          // only offline variants remain.
          val allowedSource = preferNetworkVoice || !v.isNetworkConnectionRequired
          installed && allowedSource
        }
        // De-dupe by identity — some engines return a voice more than once.
        .distinctBy { it.name }
      // Voices sharing a speakerKey collapse into one entry; minBy ranks an offline variant 0 and
      // a network one 1, so offline wins. The sort then runs country rank, gender-marked voices
      // before unmarked ones (false sorts before true), HD-looking names first, and offline before
      // network.
      rawEnglishVoices
        .groupBy { v -> VoiceNames.speakerKey(v.name) }
        .values.map { variants ->
          variants.minBy { if (it.isNetworkConnectionRequired) 1 else 0 }
        }
        .sortedWith(GenderThenComparator(
          compareBy<android.speech.tts.Voice> { countryRank(it.locale.country) }
            .thenBy { guessGender(it.name) == null }
            .thenByDescending { VoiceNames.looksChirpHd(it.name) }
            .thenBy { it.isNetworkConnectionRequired },
          this,
        ))
        .take(cap)
        .let { sorted ->
          VoiceNames.label(
            sorted.map { v ->
              VoiceNames.Facts(v.name, v.locale.country, guessGender(v.name), v.isNetworkConnectionRequired)
            },
          ).map { (name, label) -> VoiceOption(name, label) }
        }
    } catch (e: Exception) {
      Log.w("Voice", "listVoices failed: " + e.javaClass.simpleName)
      emptyList()
    }
  }

  /**
   * Uppercased, so "za" also ranks 0. Every other country ranks 3, and ties fall to the later sort
   * keys.
   */
  private fun countryRank(country: String): Int = when (country.uppercase()) {
    "ZA" -> 0
    "GB" -> 1
    "US" -> 2
    else -> 3
  }

  /**
   * Best-effort gender read from the engine's internal voice id, which embeds
   * an -x-<xx><f|m> marker or a female/male token. null = no mark.
   * Display-only.
   */
  internal fun guessGender(name: String): String? {
    val n = name.lowercase()
    // Example: the lowercased name "xx-yy-x-abf-local" matches with group "f" and reads as
    // "female". Any capture other than "m" reads as female.
    Regex("-x-[a-z]{2}([mf])").find(n)?.let {
      return if (it.groupValues[1] == "m") "male" else "female"
    }
    return when {
      // Testing male first is still correct, because "-female" and "#female" contain neither
      // "-male" nor "#male".
      n.contains("#male") || n.contains("-male") -> "male"
      n.contains("#female") || n.contains("-female") -> "female"
      else -> null
    }
  }

  /**
   * Called through ReplySpeechOwner on the main thread only for the reply that still owns output.
   * speakImpl and speakHonestLine also call onSpeakDone directly when there is nothing to say.
   */
  var onSpeakStart: (() -> Unit)? = null
  var onSpeakDone: (() -> Unit)? = null
  var onSpeakFailed: (() -> Unit)? = null
  var onSpeakRange: ((Int, Int) -> Unit)? = null

  /**
   * The text handed to the engine or cloud voice for the current reply: prepared.plain for cloud,
   * or the stripped segments joined by spaces for the phone. stopSpeakingMain clears it.
   */
  @Volatile var lastSpokenText: String = ""
    private set

  /** Apply the wielder's rate and pitch. The very next speak() carries it. */
  fun setVoiceProfile(rate: Float, pitch: Float) {
    // Example: rate 3.0 becomes 2.0, and pitch 0.2 becomes 0.5.
    ttsRate = rate.coerceIn(0.5f, 2.0f)
    ttsPitch = pitch.coerceIn(0.5f, 2.0f)
    if (ttsReady) {
      tts?.setSpeechRate(ttsRate)
      tts?.setPitch(ttsPitch)
    }
  }

  /**
   * Engine construction is asynchronous. Until the status callback arrives, ttsReady is false:
   * cues complete at once, acks are dropped, and replies are rejected.
   */
  fun init() {
    tts = TextToSpeech(context) { status ->
      ttsReady = (status == TextToSpeech.SUCCESS)
      if (ttsReady) {
        // en-ZA is set first. A negative isLanguageAvailable code means missing or unsupported and
        // switches to en-GB, and a null engine counts as LANG_NOT_SUPPORTED.
        tts?.setLanguage(enZaLocale)
        // If en-ZA isn't available, fall back to en-GB explicitly.
        if ((tts?.isLanguageAvailable(enZaLocale) ?: TextToSpeech.LANG_NOT_SUPPORTED) < 0) {
          tts?.setLanguage(Locale.UK)
        }
        // Apply the chosen voice and the wielder's rate and pitch.
        applyVoiceChoice()
        tts?.setSpeechRate(ttsRate)
        tts?.setPitch(ttsPitch)
        // Utterance callbacks drive reply ownership and cue completion.
        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
          override fun onStart(id: String?) {
            onMain {
              if (id != null) replySpeech.onStart(id) {}
            }
          }

          // Both handlers run for every id and each ignores ids it does not own: cue ids live only
          // in cueDoneCallbacks, reply ids only in replySpeech, and ack ids in neither.
          override fun onDone(id: String?) {
            fireCueDone(id)
            onMain {
              if (id != null) replySpeech.onDone(id) {}
            }
          }

          // UtteranceProgressListener declares this older overload abstract, so it must be
          // implemented. It behaves exactly like the two-argument version.
          @Deprecated("Deprecated in Java")
          override fun onError(id: String?) {
            fireCueDone(id)
            onMain {
              if (id != null) replySpeech.fail(id)
            }
          }

          override fun onError(id: String?, errorCode: Int) {
            fireCueDone(id)
            onMain {
              if (id != null) replySpeech.fail(id)
            }
          }

          // The frame argument is ignored. Only the id and character range go to replySpeech,
          // which forwards them to onSpeakRange for the owning reply.
          override fun onRangeStart(
            id: String?,
            start: Int,
            end: Int,
            frame: Int,
          ) {
            onMain {
              if (id != null) replySpeech.range(id, start, end)
            }
          }
        })
      } else {
        // On failure tts stays non-null but ttsReady stays false, so every speaking path bails
        // out.
        Log.w("Voice", "TTS init failed: " + status)
      }
    }
  }

  /** Apply the wielder's chosen voice, or auto-select the best one. */
  private fun applyVoiceChoice() {
    val engine = tts ?: return
    // Manual path: find the named voice among installed ones. If it needs the network while
    // network voices are off, swap to an installed offline voice with the same speakerKey. If
    // nothing usable remains, fall through to selectBestVoice.
    val manual = manualVoiceName
    if (manual.isNotBlank()) {
      // Pin by name if that voice is still installed. If it needs the network
      // and network voices are off, use an offline variant of the same speaker.
      var byName = try {
        engine.voices?.firstOrNull {
          it.name == manual &&
            it.features?.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED) != true
        }
      } catch (e: Exception) {
        Log.w("Voice", "applyVoiceChoice lookup failed: " + e.javaClass.simpleName)
        null
      }
      val online = byName
      if (online != null && !preferNetworkVoice && online.isNetworkConnectionRequired) {
        byName = try {
          engine.voices?.firstOrNull {
            VoiceNames.speakerKey(it.name) == VoiceNames.speakerKey(online.name) &&
              !it.isNetworkConnectionRequired &&
              it.features?.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED) != true
          }
        } catch (e: Exception) {
          null
        }
        if (byName == null) {
          Log.i("Voice", "manual voice '$manual' is online-only and Natural voice is off; using the best offline voice")
        }
      }
      // A throwing setVoice skips the return, so the automatic choice still runs.
      if (byName != null) {
        try {
          engine.setVoice(byName)
          return
        } catch (e: Exception) {
          Log.w("Voice", "set manual voice failed: " + e.javaClass.simpleName)
        }
      }
      Log.w("Voice", "manual voice '$manual' unavailable; falling back to best")
    }
    selectBestVoice()
  }

  /**
   * Pick the best installed voice for the locale's language (the current
   * voice's locale, or en-GB, when none is given), preferring quality, then a
   * network voice when allowed, then a matching country.
   */
  private fun selectBestVoice(initialLocale: Locale? = null) {
    val engine = tts ?: return
    // The locale is the argument, else the current voice's locale, else en-GB.
    val desiredLocale = initialLocale ?: engine.voice?.locale ?: Locale.UK
    // Comparator keys in priority order: quality, then a network voice (scored only when network
    // voices are allowed), then a matching country. Example: with equal quality, a network en-US
    // voice beats an offline en-GB voice for desired en-GB when preferNetworkVoice is true,
    // because the second key outranks the third.
    val best = try {
      engine.voices
        ?.asSequence()
        ?.filter { v ->
          v.locale.language == desiredLocale.language &&
            v.features?.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED) != true &&
            (preferNetworkVoice || !v.isNetworkConnectionRequired)
        }
        ?.maxWithOrNull(
          compareBy<android.speech.tts.Voice>(
            { it.quality },
            { if (preferNetworkVoice && it.isNetworkConnectionRequired) 1 else 0 },
            { if (it.locale.country == desiredLocale.country) 1 else 0 },
          ),
        )
    } catch (e: Exception) {
      Log.w("Voice", "selectBestVoice failed: " + e.javaClass.simpleName)
      null
    }
    // No match leaves the engine's current voice unchanged.
    if (best != null) {
      try {
        engine.setVoice(best)
      } catch (e: Exception) {
        Log.w("Voice", "set voice failed: " + e.javaClass.simpleName)
      }
    }
  }

  /**
   * True iff the engine supports [lang] and has an installed voice for its
   * language that the network-voice preference allows.
   */
  fun voiceInstalledFor(lang: LanguageDetect.Lang): Boolean {
    // Both conditions must hold: the engine reports the locale as at least LANG_AVAILABLE, and an
    // installed voice of that language is allowed by the network preference. A language with no
    // locale gives false.
    val engine = tts ?: return false
    val locale = LanguageDetect.locale(lang) ?: return false
    return try {
      engine.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE &&
        (engine.voices?.any { voice ->
          voice.locale.language == locale.language &&
            voice.features?.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED) != true &&
            (preferNetworkVoice || !voice.isNetworkConnectionRequired)
        } == true)
    } catch (e: Exception) {
      Log.w("Voice", "isLanguageAvailable($locale) failed: " + e.javaClass.simpleName)
      false
    }
  }

  /**
   * Switch the engine to the reply's language and pick its best voice.
   * Returns true iff the selected voice now speaks [lang] (main-thread only).
   */
  private fun setEngineLanguage(lang: LanguageDetect.Lang): Boolean {
    // Intended for the main thread only.
    val engine = tts ?: return false
    val locale = LanguageDetect.locale(lang) ?: return false
    return try {
      if (voiceInstalledFor(lang)) {
        // check throws IllegalStateException when setLanguage fails, and the catch below turns
        // that into false.
        check(engine.setLanguage(locale) >= TextToSpeech.LANG_AVAILABLE)
        selectBestVoice(locale)
        // Verified from the voice actually in use, because selectBestVoice can find nothing and
        // leave a voice of another language in place.
        engine.voice?.locale?.language == locale.language
      } else {
        false
      }
    } catch (e: Exception) {
      Log.w("Voice", "setEngineLanguage($locale) failed: " + e.javaClass.simpleName)
      false
    }
  }

  /** Back to the wielder's default voice (English). True on success. */
  private fun restoreDefaultVoice(): Boolean {
    // Restores the default voice and reports success.
    val engine = tts ?: return false
    return try {
      // The || short-circuits, so en-GB is tried only when en-ZA is rejected. If both fail, check
      // throws and the result is false.
      check(engine.setLanguage(enZaLocale) >= TextToSpeech.LANG_AVAILABLE ||
        engine.setLanguage(Locale.UK) >= TextToSpeech.LANG_AVAILABLE)
      // Re-applies the manual or automatic voice for the default language after setLanguage.
      applyVoiceChoice()
      true
    } catch (e: Exception) {
      Log.w("Voice", "restoreDefaultVoice failed: " + e.javaClass.simpleName)
      false
    }
  }

  /** Speak a short acknowledgement, queued behind any current utterance. */
  fun speakAck(text: String) {
    // Dropped when ordinary audio is blocked, the engine is not ready, the text is blank, or no
    // short-utterance voice is ready.
    onMain { speakAckMain(text) }
  }

  private fun speakAckMain(text: String) {
    if (!ordinaryAudioAllowed() || !ttsReady || text.isBlank() || !shortUtteranceVoiceReady()) return
    val params = Bundle().apply { putFloat("volume", 1.0f) }
    // QUEUE_ADD leaves current speech playing. The millisecond id is in neither cueDoneCallbacks
    // nor replySpeech, so its progress callbacks do nothing, and no duck focus is taken.
    tts?.speak(text, TextToSpeech.QUEUE_ADD, params,
      "flora-ack-" + System.currentTimeMillis())
  }

  /** Cue completions, keyed by utterance id. */
  private val cueDoneCallbacks = ConcurrentHashMap<String, () -> Unit>()

  /**
   * onCueDone runs exactly once in every case except two: ordinary audio is blocked, or
   * stopSpeaking or release clears the pending cue first.
   */
  fun speakCue(text: String, onCueDone: () -> Unit) {
    onMain { speakCueMain(text, onCueDone) }
  }

  private fun speakCueMain(text: String, onCueDone: () -> Unit) {
    if (!ordinaryAudioAllowed()) return
    if (!ttsReady || text.isBlank()) { onCueDone(); return }
    // Missing voice / play error must all degrade to a silent turn, never a
    // stuck chain.
    if (!shortUtteranceVoiceReady()) {
      onCueDone()
      return
    }
    // The callback is registered before speak, so both an engine error and the status check below
    // can find it; remove() in fireCueDone stops a double call.
    val id = "flora-cue-" + (++cueSerial)
    cueDoneCallbacks[id] = onCueDone
    val params = Bundle().apply { putFloat("volume", 1.0f) }
    // Starts at TextToSpeech.ERROR. A null engine or a throwing speak leaves it there and
    // completes the cue.
    var status = TextToSpeech.ERROR
    try {
      // QUEUE_FLUSH drops anything still queued in the engine before the cue plays.
      tts?.let { status = it.speak(text, TextToSpeech.QUEUE_FLUSH, params, id) }
    } catch (e: Exception) {
      Log.w("Voice", "speakCue failed: " + e.javaClass.simpleName)
    }
    if (status != TextToSpeech.SUCCESS) fireCueDone(id)
  }

  /**
   * Maps a platform voice to a policy candidate. installed is true unless the voice carries
   * the not-installed feature.
   */
  private fun voiceFacts(voice: android.speech.tts.Voice) =
    ReplyVoicePolicy.Candidate(
      voice = voice,
      name = voice.name,
      language = voice.locale.language,
      country = voice.locale.country,
      quality = voice.quality,
      network = voice.isNetworkConnectionRequired,
      installed = voice.features?.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED) != true,
    )

  /**
   * English replies target en-ZA. Other languages come from LanguageDetect, and a null locale
   * means no reply voice.
   */
  private fun replyLocale(target: LanguageDetect.Lang): Locale? =
    if (target == LanguageDetect.Lang.ENGLISH) enZaLocale else LanguageDetect.locale(target)

  /**
   * Read-only check: it asks the policy for a candidate without changing the engine. Any exception
   * counts as false.
   */
  private fun offlineVoiceAvailable(target: LanguageDetect.Lang): Boolean = runCatching {
    val locale = replyLocale(target) ?: return@runCatching false
    val candidates = tts?.voices.orEmpty().map(::voiceFacts)
    ReplyVoicePolicy.choose(
      candidates,
      locale,
      if (target == LanguageDetect.Lang.ENGLISH) manualVoiceName else "",
    ) != null
  }.getOrDefault(false)

  /**
   * Unlike offlineVoiceAvailable, this calls setVoice and then verifies by reading back the
   * engine's current voice.
   */
  private fun selectOfflineReplyVoice(target: LanguageDetect.Lang): Boolean = runCatching {
    val engine = tts ?: return@runCatching false
    val locale = replyLocale(target) ?: return@runCatching false
    ReplyVoicePolicy.selectAndVerify(
      engine.voices.orEmpty().map(::voiceFacts),
      locale,
      if (target == LanguageDetect.Lang.ENGLISH) manualVoiceName else "",
      { candidate -> engine.setVoice(candidate) == TextToSpeech.SUCCESS },
      { engine.voice?.let(::voiceFacts) },
    )
  }.getOrDefault(false)

  /**
   * Checks the voice the engine actually reports, not the one last chosen.
   */
  private fun selectedReplyVoiceIsOffline(target: LanguageDetect.Lang): Boolean = runCatching {
    val locale = replyLocale(target) ?: return@runCatching false
    val actual = tts?.voice?.let(::voiceFacts)
    ReplyVoicePolicy.usableOffline(actual, locale.language)
  }.getOrDefault(false)

  fun speak(text: String) {
    speak(text, null)
  }

  /**
   * Speak [text] in [replyLang] (English when null). English uses the
   * wielder's default voice; other languages use the engine's best voice for
   * that language, or an honest spoken line when none can be used.
   */
  fun speak(
    text: String,
    replyLang: LanguageDetect.Lang? = null,
    localOnly: Boolean = false,
    mood: Mood? = null,
  ) {
    // localOnly becomes the requested route, and all work happens on the main thread.
    onMain { speakImpl(text, replyLang, ReplyVoicePolicy.route(localOnly), mood) }
  }

  private fun speakImpl(
    text: String,
    replyLang: LanguageDetect.Lang?,
    requested: ReplyVoicePolicy.Route,
    mood: Mood? = null,
  ) {
    if (!ordinaryAudioAllowed()) return
    val route = requested.forPhone(phoneOnlineVoiceAllowed())
    // Every new reply first silences current speech, cloud playback and pending cues, and cancels
    // any listening turn, before routes are checked.
    stopSpeakingMain()
    cancelListening()

    // A null language means English; otherwise the language setting may override the detected
    // reply language.
    val target = if (replyLang == null) LanguageDetect.Lang.ENGLISH
      else VoiceLanguage.resolveTarget(languageSetting, replyLang)

    // Cloud reply voice, when the route allows it and a config is present.
    if (route.allowCloud) {
      val remote = elevenConfig()
      if (remote != null) {
        val (apiKey, voiceId, modelId) = remote
        val prepared = ExpressiveSpeech.prepare(text, modelId, mood)
        val plain = prepared.plain
        // A model without TTS support for the target reports eleven_language_fallback and
        // continues on the phone path.
        val supportsTts = LanguageCatalogue.supportsTts(modelId, target.id)
        if (!supportsTts) {
          onOutputEvent?.invoke("eleven_language_fallback")
        }
        if (plain.isNotBlank() && supportsTts) {
          lastSpokenText = plain
          requestDuckFocus()
          // A single segment starting at offset 0, whose id tags the cloud callbacks.
          val reply = replySpeech.begin(listOf(0))
          val id = reply.segments.single().id
          onOutputEvent?.invoke("eleven_request")
          outputSpeech.speak(apiKey, voiceId, modelId, prepared.prompt,
            { replySpeech.onStart(id) { onOutputEvent?.invoke("eleven_started") } },
            { replySpeech.onDone(id) { onOutputEvent?.invoke("eleven_done") } }, {
              // Runs only if this reply still owns output. It releases the duck and re-enters
              // speakImpl with the phone fallback route, which requests focus again.
              replySpeech.runOwned(reply) {
                abandonDuckFocus()
                onOutputEvent?.invoke("eleven_fallback")
                speakImpl(text, replyLang, requested.phoneFallback(), mood)
              }
          }, { reason -> replySpeech.runOwned(reply) { onOutputEvent?.invoke("eleven_error_$reason") } }, target)
          return
        }
      }
    }

    // A language without a usable voice gets text on screen and an honest
    // spoken line instead of a mispronounced reply.
    val voiceAcceptable = if (route.requireOffline) offlineVoiceAvailable(target)
      else target == LanguageDetect.Lang.ENGLISH || voiceInstalledFor(target)
    // An honest fallback shows the reply on screen and speaks a fixed English line instead.
    val decision = VoiceLanguage.plan(target, voiceAcceptable, englishVoiceInstalled = true)
    if (decision.action == VoiceLanguage.Action.HONEST_FALLBACK) {
      onScreenOnlyReply?.invoke(target)
      speakHonestLine(
        VoiceLanguage.honestSpokenLine(target),
        route.requireOffline,
      )
      return
    }

    val prepared = ExpressiveSpeech.prepare(text, "phone", mood)
    // Markup is stripped per segment, and segments left blank are dropped, so whisper flags stay
    // on the surviving text.
    val segments = prepared.segments.map { it.copy(text = SpeechText.strip(it.text)) }.filter { it.text.isNotBlank() }
    lastSpokenText = segments.joinToString(" ") { it.text }
    if (lastSpokenText.isBlank()) { onSpeakDone?.invoke(); return }
    var offset = 0
    // Each segment's start offset in lastSpokenText, counting one joining space. Example: "Hello"
    // and "there" give starts [0, 6] within "Hello there".
    val starts = segments.map { segment -> offset.also { offset += segment.text.length + 1 } }
    val reply = replySpeech.begin(starts)
    // Rejected through replySpeech rather than dropped, so ownership is resolved even when nothing
    // plays.
    if (!ttsReady) { replySpeech.reject(reply); return }
    // The offline voice is chosen before enqueueing. If that fails, the reply goes to screen only.
    if (route.requireOffline && !selectOfflineReplyVoice(target)) {
      onScreenOnlyReply?.invoke(target); replySpeech.reject(reply); return
    }
    // Only the first segment sets up voice, pitch and duck focus, and speaks with QUEUE_FLUSH;
    // later segments append with QUEUE_ADD. Each check throws IllegalStateException when its
    // condition fails.
    replySpeech.enqueue(reply) { segment, index ->
      if (index == 0) {
        // An offline route skips voice switching, since its voice was already selected above; the
        // || short-circuits it.
        check(route.requireOffline || if (target == LanguageDetect.Lang.ENGLISH) restoreDefaultVoice() else setEngineLanguage(target))
        check(tts?.setPitch(ttsPitch) == TextToSpeech.SUCCESS)
        requestDuckFocus()
      }
      val current = segments[index]
      // The offline requirement is re-verified for every segment, not only the first.
      check(!route.requireOffline || selectedReplyVoiceIsOffline(target))
      speakSegment(current.text, segment.id, if (index == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD, current.whisper)
    }
  }

  /**
   * Speak an English line in place of a reply that cannot be voiced in its
   * language. Same duck focus and onSpeakStart/onSpeakDone flow as a reply.
   * An offline voice is required when the route asks for it or online voices
   * are not allowed.
   */
  private fun speakHonestLine(line: String, requireOfflineRoute: Boolean = false) {
    // Offline is required when the route asks for it or when online voices are not allowed.
    val requireOffline = requireOfflineRoute || !phoneOnlineVoiceAllowed()
    val plain = SpeechText.strip(line)
    lastSpokenText = plain
    if (plain.isBlank()) { onSpeakDone?.invoke(); return }
    val reply = replySpeech.begin(listOf(0))
    if (!ttsReady) { replySpeech.reject(reply); return }
    if (requireOffline && !selectOfflineReplyVoice(LanguageDetect.Lang.ENGLISH)) { replySpeech.reject(reply); return }
    // Always one segment with QUEUE_FLUSH, replacing anything queued.
    replySpeech.enqueue(reply) { segment, _ ->
      check(requireOffline || restoreDefaultVoice())
      check(tts?.setPitch(ttsPitch) == TextToSpeech.SUCCESS)
      requestDuckFocus()
      check(!requireOffline || selectedReplyVoiceIsOffline(LanguageDetect.Lang.ENGLISH))
      speakSegment(plain, segment.id, TextToSpeech.QUEUE_FLUSH, whisper = false)
    }
  }

  /**
   * One utterance under [id]. [whisper] only lowers the per-utterance volume.
   * True iff the engine accepted it.
   */
  private fun speakSegment(
    text: String,
    id: String,
    queue: Int,
    whisper: Boolean,
  ): Boolean =
    tts?.speak(text, queue, Bundle().apply { putFloat("volume", if (whisper) whisperVolume else 1.0f) }, id) ==
      TextToSpeech.SUCCESS

  /** Silence speech and release focus. */
  fun stopSpeaking() {
    // Posts to the main thread unless already on it.
    onMain { stopSpeakingMain() }
  }

  private fun stopSpeakingMain() {
    // Ownership is cancelled first, so callbacks from the engine stop below no longer reach the
    // reply listeners.
    replySpeech.cancel()
    // Also drop any cloud speech request so it cannot play after local TTS
    // has been intentionally stopped.
    outputSpeech.stop()
    // Clearing pending cues means a stopped cue never runs its completion.
    cueDoneCallbacks.clear()
    runCatching { tts?.stop() }
    lastSpokenText = ""
    abandonDuckFocus()
    // Pitch is reapplied only on a ready engine.
    if (ttsReady) runCatching { tts?.setPitch(ttsPitch) }
  }

  /** Is platform speech recognition available at all? */
  fun speechAvailable(): Boolean = SpeechRecognizer.isRecognitionAvailable(context)

  /** Warm the offline engine ahead of the first listen. */
  fun prepareOffline() {
    // Loads the Vosk model ahead of the first listen, so the turn does not wait for it.
    vosk.prepare()
  }

  /** Whether the offline engine is loaded and ready. */
  fun offlineReady(): Boolean = vosk.isReady

  private fun emitPartial(text: String, epoch: Long) {
    // The epoch is checked again inside the post, because listening can be cancelled or restarted
    // between posting and running. The sink is captured first, so a later reassignment cannot
    // redirect this partial.
    if (!listenEpoch.active(epoch)) return
    val trimmed = text.trim()
    if (trimmed.isNotEmpty()) {
      val sink = partialSink ?: return
      watchdog.post {
        if (listenEpoch.active(epoch)) runCatching { sink(trimmed) }
      }
    }
  }

  /**
   * Listen once (best-effort): Vosk first when the route allows it, otherwise
   * (or when Vosk cannot start) the platform recognizer. [onPartial] streams
   * in-utterance guesses; [onStopCommand] reports a spoken stop command.
   */
  fun listen(
    onResult: (String) -> Unit,
    onError: (String) -> Unit,
    onPartial: ((String) -> Unit)? = null,
    onSpeechStarted: (() -> Unit)? = null,
    onAcousticActivity: (() -> Unit)? = null,
    onStopCommand: ((String) -> Unit)? = null,
    onTranscribing: (() -> Unit)? = null,
    onMicReady: (() -> Unit)? = null,
    onMicPreparing: (() -> Unit)? = null,
  ) {
    // Fails at once with an error, without starting an epoch or touching the current turn.
    if (!ordinaryAudioAllowed()) {
      onError("Another audio session owns the microphone")
      return
    }
    // One current epoch preempts every prior caller.
    cancelListening()
    completedRecognition.set(null)
    val epoch = listenEpoch.begin()
    clearWatchdog()
    partialSink = onPartial
    speechStartedSink = onSpeechStarted
    acousticActivitySink = onAcousticActivity
    micReadySink = onMicReady
    micPreparingSink = onMicPreparing
    val networkUp = networkAvailable()
    // PCM is buffered only when an uploader will be used. capturedPcm lets cancelListening clear
    // it even after listen() returns.
    val allowCloud = SttRoute.useCloudUpload(cloudDictationEnabled(), networkUp)
    val uploader = cloudDictation.takeIf { allowCloud }
    val cloudEngine = if (uploader != null) cloudDictationEngine() else "vosk"
    val pcm = if (uploader != null) PcmUtterance() else null
    capturedPcm = pcm

    // Delivers a Vosk final; with cloud dictation on, the captured audio is
    // uploaded and the local transcript is the fallback.
    fun deliverCaptured(said: String, noSpeech: String = "Didn't catch that") {
      // Local quality from Vosk is used when its text matches; otherwise a plain "vosk" quality is
      // built.
      if (!listenEpoch.active(epoch)) return
      val quality = vosk.takeRecognition(said)
        ?: SpeechRecognitionQuality(said, "vosk")
      if (StopListeningIntent.matches(said)) {
        // A spoken stop command settles locally and is never uploaded.
        pcm?.clear()
        if (listenEpoch.settle(epoch)) {
          clearWatchdog()
          lastSttEngine = "vosk-control-final"
          completedRecognition.set(quality)
          onRecognitionEvent?.invoke("local_stop upload=false")
          onResult(said)
        }
        return
      }
      // With no WAV or no uploader, the local transcript settles the turn, labelled
      // "vosk-fallback" when an upload had been expected.
      val wav = pcm?.takeWav()
      if (wav == null || uploader == null) {
        if (listenEpoch.settle(epoch)) {
          lastSttEngine = if (uploader != null) "vosk-fallback" else "vosk"
          completedRecognition.set(quality)
          if (said.isNotBlank()) onResult(said) else onError(noSpeech)
        }
        return
      }
      // Stored so cancelListening can cancel it.
      val upload = SpeechUpload(wav)
      speechUpload = upload

      // Settles the turn once. lost is true when the timer or a rejected submit ends the turn;
      // then the upload, its future and queued tasks are cancelled. A null or junk cloud result
      // falls back to the Vosk transcript, and an empty outcome reports noSpeech.
      fun finish(cloud: String?, lost: Boolean) {
        if (!listenEpoch.settle(epoch)) return
        clearWatchdog()
        if (lost) {
          upload.cancel()
          speechFuture?.cancel(true)
          speechExecutor.purge()
        }
        speechUpload = null
        speechFuture = null
        lastSttEngine = if (cloud != null) cloudEngine else "vosk-fallback"
        val heard = cloud ?: said
        completedRecognition.set(
          if (cloud != null) SpeechRecognitionQuality(heard, cloudEngine, interrupted = quality.interrupted) else quality
        )
        if (heard.isNotBlank()) onResult(heard) else onError(noSpeech)
      }

      // The local transcript wins if the upload has not answered within 10s.
      watchdog.postDelayed({ finish(null, true) }, 10_000L)
      // onTranscribing may itself cancel the turn, so the upload is submitted only if the upload
      // and the epoch are still live.
      onTranscribing?.invoke()
      if (upload.cancelled || !listenEpoch.active(epoch)) return
      try {
        // The worker thread runs the uploader, discards junk transcripts and zero-fills the WAV
        // whatever the outcome. The result is posted on the watchdog handler, so clearWatchdog or
        // cancelListening drops a late answer.
        speechFuture = speechExecutor.submit(Runnable {
          val cloud = try {
            uploader(wav, upload)?.takeUnless(JunkTranscript::isJunk)
          } catch (e: Exception) {
            null
          } finally {
            wav.fill(0)
          }
          watchdog.post {
            if (!upload.cancelled) finish(cloud, false)
          }
        })
      } catch (e: RejectedExecutionException) {
        // A full queue or a shut-down executor settles on the local transcript.
        finish(null, true)
      }
    }

    // SttRoute weighs Vosk readiness, the language setting, whether an upload is planned, network
    // state and platform permission.
    if (SttRoute.voskFirst(vosk.isReady, languageSetting, uploader != null, networkUp, platformRecognizerAllowed())) {
      // vosk.listen returns true when it started. The arguments are, in order: final, error,
      // partial, speech started, acoustic activity, stop command, PCM sink (only when uploading)
      // and mic ready.
      if (vosk.listen(
          { said -> deliverCaptured(said) },
          { _ ->
            if (listenEpoch.active(epoch)) {
              // With audio captured for upload, a Vosk error still sends the audio. The empty
              // local transcript then only matters if the cloud answer also fails.
              if (pcm != null) {
                // Speech captured for upload is delivered, not re-recognized.
                deliverCaptured("")
              } else {
                Log.i("Voice", "Vosk got no usable transcript — falling through to platform STT")
                startPlatformListen(onResult, onError)
              }
            }
          },
          { p -> emitPartial(p, epoch) },
          { if (listenEpoch.active(epoch)) speechStartedSink?.invoke() },
          { if (listenEpoch.active(epoch)) acousticActivitySink?.invoke() },
          { command -> if (listenEpoch.active(epoch)) onStopCommand?.invoke(command) },
          pcm?.let { bounded -> { buffer: ShortArray, length: Int -> bounded.accept(buffer, length) } },
          { if (listenEpoch.active(epoch)) onMicReady?.invoke() },
        )
      ) return
      Log.i("Voice", "Vosk could not start this turn — using platform STT")
    }
    // Reached when Vosk is not chosen or cannot start; the platform fallback still requires the
    // epoch to be current.
    if (listenEpoch.active(epoch)) startPlatformListen(onResult, onError)
  }

  /**
   * lastSttEngine is set to "platform" only when a result is delivered.
   */
  private fun startPlatformListen(onResult: (String) -> Unit, onError: (String) -> Unit) {
    if (!platformRecognizerAllowed()) {
      onError("Speech recognition is set to stay on this phone, and it could not help with that. Turn on Android’s recognizer in Setup to use other languages.")
      return
    }
    if (!speechAvailable()) { onError("Speech recognition not available"); return }
    startListenAttempt(false, { q ->
      lastSttEngine = "platform"
      onResult(q)
    }, onError)
  }

  /**
   * One SpeechRecognizer attempt. [canRetry] allows one retry with
   * EXTRA_PREFER_OFFLINE flipped after a language, no-match, speech-timeout or
   * network-timeout error.
   */
  private fun startListenAttempt(
    preferOffline: Boolean,
    onResult: (String) -> Unit,
    onError: (String) -> Unit,
    canRetry: Boolean = true,
  ) {
    // Checked again on every attempt, including the retry.
    val allowed = platformRecognizerAllowed()
    if (!allowed) {
      clearWatchdog()
      onError("Speech recognition is set to stay on this phone, and it could not help with that. Turn on Android’s recognizer in Setup to use other languages.")
      return
    }
    // Each attempt begins its own epoch, which supersedes listen()'s epoch and any earlier
    // attempt, so their callbacks fail the active checks.
    val epoch = listenEpoch.begin()
    clearWatchdog()
    // Captured now, and announcedReady ensures the mic-ready callback fires at most once for this
    // attempt.
    val readyCallback = micReadySink
    var announcedReady = false
    micPreparingSink?.invoke()
    // Any earlier recognizer is destroyed before a new one is created, so only one is bound.
    recognizer?.destroy()
    val r = SpeechRecognizer.createSpeechRecognizer(context)
    r.setRecognitionListener(object : RecognitionListener {
      override fun onResults(results: Bundle?) {
        if (!listenEpoch.settle(epoch)) return
        clearWatchdog()
        val values = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).orEmpty()
        // The top hypothesis is trimmed. Confidence is kept only when finite and within 0..1, and
        // at most three alternatives after the top one are recorded.
        val said = values.firstOrNull()?.trim().orEmpty()
        val rawConfidence = results?.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES)?.firstOrNull()?.toDouble()
        completedRecognition.set(SpeechRecognitionQuality(said, "android", rawConfidence?.takeIf { it.isFinite() && it in 0.0..1.0 },
          alternatives = values.drop(1).take(3)))
        if (said.isNotEmpty()) onResult(said) else onError("Didn't catch that")
      }

      override fun onError(error: Int) {
        if (!listenEpoch.settle(epoch)) return
        clearWatchdog()
        // These failures get one retry with the offline preference flipped.
        val retryable = SpeechEndpointing.isLanguageError(error) ||
          error == SpeechRecognizer.ERROR_NO_MATCH ||
          error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT ||
          error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT
        // Example: a first attempt with preferOffline=false fails with ERROR_NO_MATCH. The retry
        // runs with preferOffline=true and canRetry=false, so a second failure goes straight to
        // errText.
        if (canRetry && retryable) {
          Log.i("Voice", "STT attempt failed (err=$error, preferOffline=$preferOffline) " +
            "— retrying once with preferOffline=${!preferOffline}")
          startListenAttempt(!preferOffline, onResult, onError, canRetry = false)
          return
        }
        onError(errText(error))
      }

      override fun onReadyForSpeech(params: Bundle?) {
        if (listenEpoch.active(epoch) && !announcedReady) {
          announcedReady = true
          readyCallback?.invoke()
        }
      }
      override fun onBeginningOfSpeech() {
        if (listenEpoch.active(epoch)) speechStartedSink?.invoke()
      }
      override fun onPartialResults(partialResults: Bundle?) {
        // Not epoch-checked here, because emitPartial performs the check.
        partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
          ?.firstOrNull()?.let { emitPartial(it, epoch) }
      }
      override fun onBufferReceived(buffer: ByteArray?) {}
      override fun onRmsChanged(rmsdB: Float) {}
      override fun onEndOfSpeech() {}
      override fun onEvent(eventType: Int, params: Bundle?) {}
    })
    recognizer = r
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
      putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
      RecognitionLanguage.apply(this, languageSetting)
      putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
      // End-of-speech silence follows the same pause policy as Vosk.
      val initialPause = vosk.timing.policy.targetPauseMs()
      putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 1000L)
      putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, initialPause)
      putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, (initialPause - 250L).coerceAtLeast(500L))
      if (preferOffline) putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
    }
    recognizer?.startListening(intent)
    // Armed after startListening, under this attempt's epoch.
    armWatchdog(onError, epoch)
  }

  private fun armWatchdog(onError: (String) -> Unit, epoch: Long) {
    // Removes every pending watchdog post first, including queued partials.
    watchdog.removeCallbacksAndMessages(null)
    // After 25 s without settling, the recognizer is asked to stop. If 2 s later still nothing has
    // settled, it is cancelled and a speech timeout is reported, so the worst case is 27 s.
    watchdog.postDelayed({
      if (!listenEpoch.active(epoch)) return@postDelayed
      Log.i("Voice", "listen watchdog: forcing stopListening after 25000ms")
      try { recognizer?.stopListening() }
      catch (e: Exception) { Log.w("Voice", "watchdog stopListening failed: " + e.javaClass.simpleName) }
      watchdog.postDelayed({
        if (!listenEpoch.settle(epoch)) return@postDelayed
        Log.w("Voice", "listen watchdog: no result after stopListening — cancelling + timing out")
        try { recognizer?.cancel() }
        catch (e: Exception) { Log.w("Voice", "watchdog cancel failed: " + e.javaClass.simpleName) }
        onError(errText(SpeechRecognizer.ERROR_SPEECH_TIMEOUT))
      }, 2_000L)
    }, 25_000L)
  }

  /**
   * Shares the handler with partial posts, upload results and the upload timer, so all of them are
   * dropped too.
   */
  private fun clearWatchdog() { watchdog.removeCallbacksAndMessages(null) }

  /** Stop listening — the user barged in or dismissed. */
  fun cancelListening() {
    // The epoch is cancelled first, so callbacks racing with the teardown below see it as
    // inactive. cancel(true) interrupts a running upload, and purge drops a queued one.
    listenEpoch.cancel()
    speechUpload?.cancel()
    speechUpload = null
    speechFuture?.cancel(true)
    speechFuture = null
    speechExecutor.purge()
    partialSink = null
    micReadySink = null
    micPreparingSink = null
    clearWatchdog()
    runCatching { recognizer?.cancel() }
    vosk.cancel()
    // Captured utterance audio is cleared as soon as its owner stops.
    capturedPcm?.clear()
    capturedPcm = null
  }

  /** Release all recognizer and TTS handles, including the Vosk model. */
  fun release() {
    // Runs on the main thread.
    onMain { releaseMain(true) }
  }

  /** Release all recognizer and TTS handles but keep the loaded Vosk model. */
  internal fun releasePreservingVoskModel() {
    // Same teardown, but Vosk keeps its model loaded for a later session.
    onMain { releaseMain(false) }
  }

  private fun releaseMain(releaseVoskModel: Boolean) {
    stopSpeakingMain()
    // Drop any callbacks still queued for the main thread before teardown.
    speechMain.removeCallbacksAndMessages(null)
    cancelListening()
    // After shutdownNow any later upload submit is rejected, and listen() then settles on the
    // local transcript.
    speechExecutor.shutdownNow()
    clearWatchdog()
    listenEpoch.cancel()
    cueDoneCallbacks.clear()
    abandonDuckFocus()
    recognizer?.destroy(); recognizer = null
    if (releaseVoskModel) vosk.release() else vosk.releasePreservingModel()
    // tts becomes null and ttsReady is not reset, so speaking again needs a fresh init().
    tts?.shutdown(); tts = null
  }

  // SpeechRecognizer numeric error codes.
  private fun errText(code: Int): String = when (code) {
    // SpeechRecognizer error codes: 1 network timeout, 2 network, 6 speech timeout, 7 no match, 8
    // busy, 9 insufficient permissions. Anything else, including language errors, shows its raw
    // code.
    SpeechRecognizer.ERROR_NETWORK_TIMEOUT, SpeechRecognizer.ERROR_NETWORK -> "Network error"
    SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "I didn't hear anything"
    SpeechRecognizer.ERROR_NO_MATCH -> "Didn't catch that"
    SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "Recognizer busy"
    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Microphone permission needed"
    else -> "Speech error ($code)"
  }

  /**
   * Declared last but only read inside methods, which run after construction has initialised it.
   */
  private val enZaLocale = Locale("en", "ZA")

  private companion object {
    const val TAG = "Voice"
  }

  /**
   * name is the engine voice name that setManualVoice expects; label is the display text built by
   * VoiceNames.label.
   */
  data class VoiceOption(val name: String, val label: String)
}
