package online.telderia.floravivo

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import online.telderia.floravivo.byok.BrainConfigStore

/**
 * State + behaviour for Flora. The UI observes the state held here.
 */
class FloraViewModel(application: Application) : AndroidViewModel(application) {

    @Volatile private var turnJob: Job? = null
    private val brainConfig: BrainConfigStore
    private val voice = Voice(application)
    private val personaStore: PersonaStore
    private val modelNews: BrainNews
    private val convLog: ConvLog
    private val canvasGen = AtomicInteger()

    private val _ui = MutableStateFlow(FloraUiState())
    /**
     * Returns true when the text was a settings command and has been answered. Dictation intents
     * are checked first, so they take priority over other voice options.
     */
    private fun handleVoiceOptions(text: String): Boolean {
        DictationProvider.parseIntent(text)?.let { provider ->
            clearPendingTap(); endHandsSession("dictation_settings")
            // If the provider change is refused, nothing is spoken, but the text still counts as
            // handled.
            if (setDictationProvider(provider)) speakLine(when (provider) {
                DictationProvider.OFFLINE -> "Phone recognition selected. Captured-utterance uploads to ChatGPT and OpenRouter are off. Vosk works on this phone; Android fallback may use its speech service."
                DictationProvider.CHATGPT -> "ChatGPT dictation selected. Recorded sentences go to ChatGPT using your sign-in; phone recognition is the fallback."
                DictationProvider.OPENROUTER -> "OpenRouter dictation selected. Recorded sentences go to Whisper Large V3 using your saved key and account credits; phone recognition is the fallback."
            }, Mood.IDLE)
            return true
        }
        val command = VoiceOptionsIntent.parse(text) ?: return false
        clearPendingTap(); endHandsSession("voice_settings")
        when (command) {
            is VoiceOptionsIntent.Command.Mode -> { setResponseMode(command.mode); speakLine(brainConfig.responseMode.label + " responses selected. Thinking depends on the chosen model; it can take longer.", Mood.IDLE) }
            is VoiceOptionsIntent.Command.Voice -> speakLine(if (setElevenEnabled(command.eleven)) { if (command.eleven) "ElevenLabs voice selected." else "Phone voice selected." } else { "Add your ElevenLabs key and choose a voice in Setup, Talking and listening, first." }, Mood.IDLE)
            is VoiceOptionsIntent.Command.ElevenVoice -> {
                // singleOrNull also gives null when two loaded voices share the name regardless of
                // case, so an ambiguous name gets the same "couldn't match" reply as an unknown
                // one.
                val match = _ui.value.elevenVoices.singleOrNull { it.label.equals(command.name, ignoreCase = true) }
                if (match == null) speakLine("I couldn't match that ElevenLabs voice. Load your available voices in Setup and choose its name.", Mood.IDLE)
                else { setElevenVoice(match.id); setElevenEnabled(true); speakLine("${match.label} selected.", Mood.IDLE) }
            }
            is VoiceOptionsIntent.Command.NewsEnabled -> { setModelNewsEnabled(command.enabled); speakLine(if (command.enabled) "I'll check the public model catalog about every two hours and share changes when you're here and we're quiet." else "Model news checks switched off.", Mood.IDLE) }
            // The pending text is read before markRead, so the news is spoken even though it is
            // cleared first. Blank pending news gets the fallback line.
            VoiceOptionsIntent.Command.News -> { val s = modelNews.pending.ifBlank { "I have no unread model news. Ask which models are free for a fresh catalog check." }; modelNews.markRead(); refreshModelNewsUi(); speakLine(s, Mood.IDLE) }
            is VoiceOptionsIntent.Command.Catalog -> {
                update { it.copy(status = "Checking current models...", mood = Mood.THINKING, busy = true) }
                // Kept in turnJob so the running fetch can be replaced or cancelled. The handler
                // returns true at once while the work continues.
                turnJob = viewModelScope.launch {
                    // The catalog fetch runs off the main thread. On failure the log shows count=0
                    // and Flora says she won't guess instead of naming models.
                    val catalog = withContext(Dispatchers.IO) { catalogResult(this@FloraViewModel) }
                    refreshModelNewsUi(); convLog.event("model_catalog", "spoken=true success=${catalog.isSuccess} count=${catalog.getOrNull()?.size ?: 0}")
                    speakLine(catalog.getOrNull()?.let { BrainNews.summary(it, command.freeOnly) } ?: "I couldn't check the live catalog. I won't guess which models are free or cheapest.", Mood.IDLE)
                }
            }
            is VoiceOptionsIntent.Command.Provider -> {
                val provider = command.provider
                // A missing key leaves busy and mood untouched, because no turn is started.
                if (!brainConfig.hasKey(provider)) { speakLine("${provider.label} isn't set up on this phone. Add your key or sign in through Setup, Brain, first.", Mood.IDLE); return true }
                update { it.copy(status = "Checking brain choice...", mood = Mood.THINKING, busy = true) }
                turnJob = viewModelScope.launch { runProviderTurn(command, this@FloraViewModel, provider) }
            }
        }
        return true
    }

    fun voiceOptions(): List<Voice.VoiceOption> = voice.listVoices()
    fun setTtsVoice(name: String) { personaStore.setTtsVoice(name); voice.setManualVoice(name); update { it.copy(ttsVoice = name) } }
    /** Selects [name] and speaks a short sample unless Flora is already speaking. */
    fun previewVoice(name: String) {
        // If media can't be prepared, the voice setting is left unchanged.
        if (!prepareOrdinaryMedia("previewing a voice")) return
        setTtsVoice(name)
        // The new voice is saved even when the sample is skipped because Flora is already
        // speaking.
        if (!_ui.value.speaking) voice.speak("Hi! This is how I sound.")
    }

    // Face pack: persisted, shown in the UI and logged.
    fun setFacePack(pack: FacePack) {
        personaStore.setFacePack(pack)
        update { it.copy(facePack = pack) }
        convLog.event("face_pack", "id=${pack.id}")
    }
    // Face color: persisted and shown in the UI.
    fun setFaceColor(color: FaceColor) {
        personaStore.setFaceColor(color)
        update { it.copy(faceColor = color) }
    }

    private fun handleFaceLook(text: String): Boolean {
        val command = FaceLookIntent.parse(text) ?: return false
        clearPendingTap(); endHandsSession("face_style")
        when (command) {
            FaceLookIntent.Command.ListStyles ->
                speakLine("My faces are ${FacePack.entries.joinToString(", ") { it.displayName }}. Say use " +
                    "the cat face, use the robot face, or use the Mochi face to change my look.", Mood.IDLE)
            FaceLookIntent.Command.CurrentStyle ->
                speakLine("I'm using the ${_ui.value.facePack.displayName} face.", Mood.IDLE)
            is FaceLookIntent.Command.Change -> {
                setFacePack(command.pack)
                speakLine("I'm wearing the ${command.pack.displayName} face now.", Mood.HAPPY)
            }
        }
        return true
    }

    // Face canvas: canvasGen tags the canvas content; undo bumps it.
    fun backToFace() {
        stopSpeakingNow()
        update { it.copy(faceCanvas = null) }
        convLog.event("face_canvas", "kind=back")
    }
    fun clearCanvas() {
        stopSpeakingNow()
        // Clear and draw reuse the current generation rather than bumping it.
        update { it.copy(faceCanvas = FaceCanvasContent("Sketchpad", drawingLocked = true, gen = canvasGen.get())) }
        convLog.event("face_canvas", "kind=clear")
    }
    fun canvasDrawing() {
        stopSpeakingNow()
        val g = canvasGen.get()
        update { it.copy(faceCanvas = (it.faceCanvas ?: FaceCanvasContent("Sketchpad"))
            .copy(drawingLocked = true, gen = g)) }
        convLog.event("face_canvas", "kind=draw")
    }
    fun undoCanvas() {
        // Only undo bumps the generation, before dropping the last stroke. With no canvas shown,
        // faceCanvas stays null but the counter still advances. Empty ink stays empty.
        val g = canvasGen.incrementAndGet()
        update { it.copy(faceCanvas = it.faceCanvas?.let { fc ->
            fc.copy(ink = fc.ink.dropLast(1), gen = g) }) }
        convLog.event("face_canvas", "kind=undo")
    }

}
