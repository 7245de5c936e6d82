package online.telderia.floravivo

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class FloraViewModel(application: Application) : AndroidViewModel(application) {

    private var lastIdentityCheckOwner: Boolean? = null
    private var listenGeneration = 0L
    @Volatile private var onScreen = false
    private var ordinaryCameraJob: Job? = null
    @Volatile private var setupOpen = false
    @Volatile private var turnJob: Job? = null
    private val convLog: ConvLog
    private val stoppableWork: StoppableWork
    private val ordinaryCameraRequests: OrdinaryCameraRequests
    private val _ui: MutableStateFlow<FloraUiState>
    private val enrolling: AtomicBoolean

    /** Opens the requested media, either after a spoken confirmation or once the current turn ends. */
    private fun directPlaySearchLaunch(
        req: MediaIntent.Request,
        speakConfirm: Boolean,
        origin: StoppableWork.Ticket,
    ) {
        // The launch below is queued or spoken against this ticket, so a superseded ticket must
        // not get that far.
        stoppableWork.requireCurrent(origin)
        update { it.copy(statusNote = "Opening media…") }
        enterMediaHandoff()
        val launch: () -> Unit = {
            val result = try {
                MediaLauncher.launch(getApplication<Application>(), req)
            } catch (_: Exception) {
                MediaLauncher.Result.FAILED
            }
            if (result == MediaLauncher.Result.FAILED && stoppableWork.isCurrent(origin)) {
                speakLine(
                    "I couldn't open YouTube to play that — it may not be installed. You can install YouTube or YouTube Music and ask me again.",
                    Mood.IDLE,
                )
            }
        }
        // With a confirmation, the launch runs as the callback of the spoken line, after it has
        // been said.
        if (speakConfirm) {
            speakLine(MediaIntent.confirmLine(req), Mood.HAPPY, launch, origin)
            return
        }
        // Without a confirmation, the launch waits for the current turn to end, tied to this
        // listen generation.
        stoppableWork.defer(origin, listenGeneration, launch)
    }

    /** Takes one picture with the front or rear camera, shows it, then speaks what was seen in it. */
    private fun lookAtWorld(
        said: String,
        forced: LookMarker.Want? = null,
        viaMarker: Boolean = false,
        explicitUi: Boolean = false,
    ) {
        if (!prepareOrdinaryMedia("taking a picture")) return
        // Only one camera capture or enrollment runs at a time; a second request is refused, not
        // queued.
        if (ordinaryCameraRequests.pending() || stoppableWork.enrollmentPending() || enrolling.get()) {
            update { it.copy(statusNote = "Previous camera request is finishing. Try again shortly.", isWorking = false) }
            return
        }
        if (!_ui.value.powerMode.passiveSenses) {
            // Point the visitor to the power mode in Setup.
            speakLine(
                "My camera is paused in ${_ui.value.powerMode.label} mode. Choose Medium or Full in Setup, or type set power mode to Medium, then ask me to look.",
                Mood.IDLE,
            )
            return
        }
        // A request made explicitly from the UI skips the pictures-when-asked setting.
        if (!_ui.value.picturesWhenAsked && !explicitUi) {
            speakLine(
                "Pictures when I ask is switched off. Turn it on in Setup, Talking & listening if you want me to look.",
                Mood.IDLE,
            )
            return
        }
        if (!onScreen) {
            speakLine("Open me and ask again, so you can see what I look at.", Mood.IDLE)
            return
        }
        val svc = PerceptionService.current()
        val vision = svc?.visionRef()
        if (svc == null || vision == null) {
            speakLine(
                "I can't reach my camera just now. Open me and check camera permission, then ask again.",
                Mood.IDLE,
            )
            return
        }
        // Show the looking state and close Setup if it is open.
        update {
            it.copy(
                mood = Mood.THINKING,
                statusNote = "Looking…",
                closeSetupRequest = if (setupOpen) it.closeSetupRequest + 1 else it.closeSetupRequest,
            )
        }
        val frontFacing = when (forced) {
            LookMarker.Want.FRONT -> true
            LookMarker.Want.REAR -> false
            // An identity question always uses the front camera, whatever the sentence names.
            null -> FaceIdentityQuestion.matches(said) ||
                WorldVision.cameraFor(said) == WorldVision.Camera.FRONT
        }

        ordinaryCameraJob = ordinaryCameraRequests.launch(viewModelScope, explicitUi) { requestTicket ->
            val shot = withContext(Dispatchers.Default) {
                captureShot(requestTicket, vision, svc, frontFacing)
            }
            // Check cancellation and the ticket after each background step, so a superseded
            // request stops before it speaks or updates state.
            coroutineContext.ensureActive()
            ordinaryCameraRequests.requireCurrent(requestTicket)
            if (shot == null) {
                speakLine("I couldn't get a clear look just then — point me at it and ask again.", Mood.IDLE)
                return@launch
            }
            // Show the photo before any reply is spoken.
            val thumbnail = withContext(Dispatchers.IO) { shareShot(requestTicket, shot) }
            coroutineContext.ensureActive()
            ordinaryCameraRequests.requireCurrent(requestTicket)
            // No photo goes to the reply model unless the visitor could be shown it first.
            if (thumbnail == null) {
                speakLine("I took the picture but couldn't show it to you, so I didn't send it.", Mood.IDLE)
                return@launch
            }
            ordinaryCameraRequests.guarded(requestTicket) {
                update { it.copy(lastWorldShot = thumbnail) }
            }
            convLog.event(
                "look_capture",
                "camera=${if (frontFacing) "FRONT" else "REAR"} thumbnailPrepared=true viaMarker=$viaMarker",
            )
            if (FaceIdentityQuestion.matches(said)) {
                // "Do you see me?" reports who the eyes actually see.
                val facing0 = _ui.value
                // True only when a face is present and recognised as the owner.
                lastIdentityCheckOwner = facing0.facePresent && facing0.ownerRecognised
                convLog.event(
                    "identity_read",
                    "face=${facing0.facePresent} owner=${facing0.ownerRecognised} " +
                        "sim=${String.format(Locale.US, "%.2f", facing0.lastSimilarity)}"
                )
                speakLine(
                    FaceIdentityQuestion.reply(
                        facing0.facePresent,
                        facing0.ownerRecognised,
                        facing0.faceEnrolled,
                    ),
                    Mood.IDLE,
                )
                return@launch
            }
            // Persona, boldness, senses and speaker are read on the main side before the IO call,
            // so the reply uses the values at capture time.
            val persona = _ui.value.persona.id
            val boldness = _ui.value.boldness
            val lookPrompt = WorldVision.capturePrompt(
                said,
                if (frontFacing) WorldVision.Camera.FRONT else WorldVision.Camera.REAR,
            )
            val inventorySnapshot = PerceptionService.current()?.currentSenses()
            val turnSpeaker = currentSpeaker()
            val lookReplyResult = withContext(Dispatchers.IO) {
                lookReply(lookPrompt, said, turnSpeaker, requestTicket, persona, boldness, shot, inventorySnapshot)
            }
            coroutineContext.ensureActive()
            ordinaryCameraRequests.requireCurrent(requestTicket)
            val (raw, provider) = lookReplyResult
            val stripped = LookMarker.strip(raw)
            // Speak a fallback instead of a blank reply.
            var workingText = stripped.ifBlank {
                "I looked but I couldn't make it out. Try again a bit closer."
            }
            // Only direct-vision replies go through teachAndKeepHonest.
            if (provider == "direct-vision") {
                workingText = teachAndKeepHonest(said, workingText, turnSpeaker)
            }
            coroutineContext.ensureActive()
            ordinaryCameraRequests.requireCurrent(requestTicket)
            renderReply(workingText, provider)
            afterTurnMemory(said, workingText, turnSpeaker, provider)
        }
        // The turn job points at this capture, so stopping the turn also cancels the camera work.
        turnJob = ordinaryCameraJob
    }

    /** Saves the frame to the cache directory; returns null if it can't be written. */
    private fun writeWorldFrame(jpeg: ByteArray): File? = try {
        // The name is fixed, so each frame overwrites the previous one.
        val file = File(getApplication<Application>().cacheDir, "flora_world_view.jpg")
        file.outputStream().use { stream -> stream.write(jpeg) }
        file
    } catch (_: Exception) { null }

}
