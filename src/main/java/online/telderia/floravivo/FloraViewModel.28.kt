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
import online.telderia.floravivo.byok.BrainMode
import online.telderia.floravivo.camera.Camera
import online.telderia.floravivo.camera.CameraStore

class FloraViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Media grants are tied to the listen session by comparing against this value.
     */
    private var listenGeneration = 0L
    @Volatile private var mediaHandoffActive = false
    @Volatile private var pendingMood: Mood? = null
    @Volatile private var turnJob: Job? = null
    private val store = PairingStore(application)
    private val hub = HubClient(application)
    private val brainConfig = BrainConfigStore(application)
    private val voice = Voice(application)
    private val mediaCache = MediaCache(application)
    private val cameraStore = CameraStore(application)
    // Responses from a display fetch that has been superseded or
    // dismissed are dropped by comparing against this epoch.
    private val displayGen = AtomicInteger(0)
    private val displayFetches = DisplayFetches()
    /**
     * Canvas replies carrying an older generation than this do not write the canvas.
     */
    private val canvasGen = AtomicInteger(0)
    private val stoppableWork = StoppableWork()

    private val _ui = MutableStateFlow(FloraUiState())

    private val convLog = ConvLog(application)

    private fun bridge(message: String) {
        update { it.copy(mood = Mood.THINKING, status = "Asking Claude…") }
        // Persona and boldness are read before launching, so the request uses the settings in
        // effect when the message was sent.
        val mode = _ui.value.persona.id
        val boldness = _ui.value.boldness
        turnJob = viewModelScope.launch {
            val (reply, replySource) = withContext(Dispatchers.IO) {
                hub.bridge(message, mode, boldness)
            }
            renderReply(reply, replySource)
        }
    }

    private fun showAllowedFrom(source: String): Boolean = ShowTags.fetchAllowedFrom(source)


    /** Render a hub reply: strips markers and tags, publishes the reply,
     *  shows or plays any authorized resource and speaks the result.
     *  @param canvasRequest the canvas generation this reply answers, or
     *         null for a plain reply; a stale generation skips the canvas.
     *  @return the displayed reply text. */
    private fun renderReply(
        raw: String,
        source: String,
        canvasRequest: Int? = null,
        mediaFallback: MediaIntent.Request? = null,
        origin: StoppableWork.Ticket = stoppableWork.ticket(),
        // Identity that issued the media grant; without one no media opens.
        mediaIssuer: PairingStore.Identity? = null,
        // Listen session the reply belongs to; media only opens in that session.
        mediaGeneration: Long = -1L,
    ): String {
        stoppableWork.requireCurrent(origin)
        // Deferred work left over from an earlier reply is cleared before this reply can schedule
        // its own launch.
        stoppableWork.clearDeferred()
        // Each parse consumes the text left by the previous one, so canvas, look, mood, show and
        // play markers are removed in this order before display.
        val canvasParsed = FaceCanvas.parseReply(raw)
        val stripped = if (canvasRequest != null) {
            FaceCanvas.stripActions(LookMarker.strip(canvasParsed.text))
        } else {
            LookMarker.strip(canvasParsed.text)
        }
        val moodParsed = MoodTags.parse(stripped)
        val showReq = ShowTags.parse(moodParsed.text)
        val playParsed = PlayTags.parse(showReq.text)
        // Re-evaluated at each use, so a changed pairing, brain mode or
        // listen session revokes the media grant.
        val playAuthorized = {
            PlayTags.authorizedResource(
                playParsed,
                source,
                mediaFallback,
                canvasRequest == null &&
                    mediaIssuer?.deviceId != null &&
                    mediaIssuer.refreshToken != null &&
                    store.snapshot() == mediaIssuer &&
                    hub.isPaired &&
                    brainConfig.brainMode == BrainMode.HUB &&
                    mediaGeneration == listenGeneration,
            ) != null
        }
        // A clarifying or uncertain reply on a media turn must not fall
        // back to a direct search launch.
        val suppressedMediaClarification =
            mediaFallback != null &&
            (MediaIntent.isClarifyingQuestion(cleanReply(playParsed.text)) ||
                MediaIntent.signalsUnresolvedUncertainty(cleanReply(playParsed.text)))
        // The retry hint is added only when a media turn was withheld as clarifying or uncertain
        // and no resource was authorized to play.
        val retryHint = if (canvasRequest == null && suppressedMediaClarification && !playAuthorized()) {
            " Please ask me to play the song or video again with the name, artist or version."
        } else {
            ""
        }
        // A canvas reply that strips down to nothing still shows a message, and speech falls back
        // to that same message.
        val forDisplay = (cleanReply(playParsed.text) + retryHint)
            .let { if (canvasRequest != null && it.isBlank()) "I couldn't make that visual. Please describe it differently." else it }
        // Spoken text drops segments that are only meant for display.
        val forAudio = (cleanForSpeech(playParsed.text) + retryHint)
            .let { if (canvasRequest != null && it.isBlank()) forDisplay else it }
        if (canvasRequest != null) {
            // Only the latest canvas request may write the canvas.
            if (canvasRequest == canvasGen.get()) {
                update {
                    it.copy(
                        canvasContent = FaceCanvas.answerContent(it.userLine, forDisplay, canvasParsed.content)
                            .copy(canvasRequest = canvasRequest),
                    )
                }
                convLog.event(
                    "face_canvas",
                    "kind=answer vector=${canvasParsed.content != null}",
                )
            }
        }
        convLog.reply(forDisplay, moodParsed.mood, source)
        pushFlora(forDisplay)
        // Park the mood for when TTS starts, so the avatar flips with the audio.
        pendingMood = moodParsed.mood
        val lang = LanguageDetect.detect(forDisplay)
        update {
            it.copy(
                mood = moodParsed.mood ?: it.mood,
                heard = null,
                status = "Speaking...",
                reply = forDisplay,
            )
        }
        // Show tags are honoured only for plain replies from a source ShowTags allows.
        if (canvasRequest == null && showAllowedFrom(source)) {
            showReq.resource?.let(::showResource)
        }
        if (canvasRequest == null) {
            if (playAuthorized()) {
                // The authorization lambda is passed on so the deferred launch re-checks it rather
                // than trusting this moment.
                playResource(playParsed.resource!!, origin, playAuthorized)
            } else {
                mediaFallback?.takeIf { !suppressedMediaClarification }?.let {
                    directPlaySearchLaunch(it, speakConfirm = false, origin)
                }
            }
        }
        voice.speak(forAudio, lang = lang, mood = moodParsed.mood)
        return forDisplay
    }
    private fun playResource(
        resource: PlayTags.Resource,
        origin: StoppableWork.Ticket,
        authorized: () -> Boolean,
    ) {
        stoppableWork.requireCurrent(origin)
        if (!authorized()) return
        update { it.copy(status = "Opening media…") }
        enterMediaHandoff()
        // Fail closed at the provider boundary: authority may be revoked
        // between the immediate gate and the deferred launch.
        stoppableWork.defer(origin, listenGeneration) {
            // Authority was revoked after the handoff began, so the handoff flag is cleared and
            // wake listening may resume instead of waiting on a launch that never happens.
            if (!authorized()) {
                mediaHandoffActive = false
                resumeWakeIfAllowed()
                return@defer
            }
            // Any exception from the launcher is treated the same as a reported failure.
            val result = try {
                MediaLauncher.playUrl(getApplication(), resource)
            } catch (e: Exception) {
                MediaLauncher.Result.FAILED
            }
            // A failure is only spoken if this reply's ticket is still current, so a stopped or
            // superseded turn stays silent.
            if (result == MediaLauncher.Result.FAILED &&
                stoppableWork.isCurrent(origin)
            ) {
                speakLine(
                    "I couldn't open YouTube to play that — it may not be installed. " +
                        "You can install YouTube or YouTube Music and ask me again.",
                    Mood.IDLE,
                )
            }
        }
    }

    // Show an image or PDF fetched through MediaCache in the viewer.
    private fun showResource(
        res: ShowTags.Resource,
        title: String = "Here's what I want to show you",
    ) {
        // Bumping the epoch before loading makes any earlier in-flight fetch discard its result.
        val gen = displayGen.incrementAndGet()
        update { it.copy(display = DisplayState.Loading(title)) }
        displayFetches.launch(
            viewModelScope,
            { request -> mediaCache.fetch(res, request) },
        ) { result ->
            if (gen != displayGen.get()) return@launch
            val state = when (result) {
                is MediaCache.Result.Ok -> when (result.kind) {
                    // Only PDFs get the PDF viewer; every other kind is shown as an image.
                    ShowTags.Kind.PDF -> DisplayState.PdfReady(result.file, title)
                    else -> DisplayState.ImageReady(result.file, title)
                }
                is MediaCache.Result.Failed ->
                    DisplayState.Failed(result.reason, title)
            }
            update { it.copy(display = state) }
        }
    }

    // Announce a camera and show its snapshot in the viewer.
    private fun showCamera(
        target: Camera,
        listAll: Boolean,
        fleet: List<Camera>,
    ) {
        // The count is mentioned only when listing and more than one camera exists, e.g. 3 cameras
        // gives "You've got 3 cameras — here's Porch."
        val line = if (listAll && fleet.size > 1) {
            "You've got ${fleet.size} cameras — here's ${target.name}."
        } else {
            "Here's your ${target.name}."
        }
        convLog.event("camera_show", "name=${target.name}")
        speakLine(line, Mood.HAPPY)
        showResource(
            ShowTags.Resource(target.url, ShowTags.Kind.IMAGE),
            title = target.name)
    }

    /** Clear the viewer and drop any in-flight display fetch. */
    fun dismissDisplay() {
        // Fetches are invalidated before the viewer is cleared so a late result cannot reopen it.
        invalidateDisplayFetches()
        update { it.copy(display = null) }
    }

    fun cameraList(): List<Camera> = cameraStore.list()

    /**
     * Camera store access runs on the IO dispatcher, off the caller's thread.
     */
    suspend fun addCamera(name: String, url: String): CameraStore.AddResult =
        withContext(Dispatchers.IO) { cameraStore.addChecked(name, url) }

    suspend fun removeCamera(name: String): Boolean =
        withContext(Dispatchers.IO) { cameraStore.remove(name) }

}
