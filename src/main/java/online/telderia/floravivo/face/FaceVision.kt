/*
 * Runs continuous face recognition on front-camera frames through CameraX. It binds an RGBA
 * ImageAnalysis, plus an optional preview, to a lifecycle owner and feeds throttled frames to the
 * recognizer and the gesture tap. Every bind, frame and result carries a run-gate ticket and a
 * frame-epoch version, so work begun before a stop, rebind or display rotation is thrown away.
 * Camera state changes switch recognition on, or start a backed-off stand-down while another app
 * holds the camera; the availability callback, retry timer and watchdog bring the camera back.
 * Captures borrow the camera through the ownership helper, and close ends everything for good.
 */
package online.telderia.floravivo.face

import android.content.Context
import android.graphics.Bitmap
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import online.telderia.floravivo.Clocks
import online.telderia.floravivo.restoreOrdinaryCamera

/**
 * Continuous on-device face recognition off the FRONT camera.
 *
 * We grab frames, keep at most one analysis in flight, and hand frames to the
 * gesture tap while not enrolling.
 */
class FaceVision(
    private val context: Context,
    internal val recognizer: FaceRecognizer,
) {
  private companion object {
    const val TAG = "FaceVision"
    const val CLOSE_JOIN_TIMEOUT_MS = 500L
    private const val WATCHDOG_TICK_MS = 10_000L
    /**
     * A bound camera counts as stalled after this long with neither a frame nor a bind. After
     * three watchdog rebinds, watchdogQuietMs raises the limit to five minutes.
     */
    private const val WATCHDOG_QUIET_MS = 20_000L
    /**
     * ensureRunning rebinds only past this gap, so a bind that is still opening is not started
     * again.
     */
    private const val OPEN_QUIET_MS = 4_000L
    /**
     * Wait after the availability callback before retrying, as used in onCameraAvailable.
     */
    private const val FREE_SETTLE_MS = 1_500L
  }

  /** Background work: binds, retries and recognition. */
  internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  /**
   * One thread runs every analyzer callback, so analyse never overlaps itself and
   * loggedFrameRotation needs no locking.
   */
  private val analysisExecutor = Executors.newSingleThreadExecutor()
  /**
   * Set by compareAndSet in analyse and cleared when recognition ends or the frame is refused, so
   * at most one frame is ever in recognition.
   */
  private val busy = AtomicBoolean(false)
  /**
   * Each analyzer is stamped with this version, and every later stage compares against it. reset
   * is used wherever lastFrame must be dropped.
   */
  internal val frameEpoch = FaceProfileEpoch()

  /**
   * Called on the main thread with recognition results. It also receives NoFace directly whenever
   * recognition is invalidated or the display rotates.
   */
  internal var onResult: ((FaceRecognizer.Result) -> Unit)? = null
  fun setOnResult(cb: ((FaceRecognizer.Result) -> Unit)?) { onResult = cb }
  /** Fires when the vision loop holds (true) or frees (false) the camera. */
  private var onCameraHeld: ((Boolean) -> Unit)? = null
  fun setOnCameraHeld(cb: ((Boolean) -> Unit)?) { onCameraHeld = cb }
  /**
   * Called on the analysis thread with the same bitmap that recognition later receives.
   */
  @Volatile private var onGestureFrame: ((Bitmap) -> Unit)? = null
  fun setOnGestureFrame(cb: ((Bitmap) -> Unit)?) { onGestureFrame = cb }

  /**
   * A private copy of the latest admitted frame, read through frameEpoch.snapshot by the enrolment
   * and world-vision captures.
   */
  @Volatile private var lastFrame: Bitmap? = null
  private var attachedView: PreviewView? = null
  @Volatile private var preview: Preview? = null
  private var analysis: ImageAnalysis? = null
  private var cameraProvider: ProcessCameraProvider? = null
  @Volatile private var cameraInfo: CameraInfo? = null
  private var boundOwner: LifecycleOwner? = null
  private val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
  @Volatile private var displayRotation: Int = cameraDisplayRotation(context)
  /** Last camera-frame rotation logged by the geometry diagnostic; -1 = none
   * yet. Touched only from the single analysis thread — one line per change
   * instead of one per frame. */
  private var loggedFrameRotation = -1
  /**
   * Keeps start from registering the display listener twice; stop clears it.
   */
  private var displayListening = false
  private val displayListener =
      object : DisplayManager.DisplayListener {
        override fun onDisplayRemoved(displayId: Int) {}

        override fun onDisplayAdded(displayId: Int) {}

        override fun onDisplayChanged(displayId: Int) {
          // Only the default display's rotation is tracked.
          if (displayId == Display.DEFAULT_DISPLAY) updateDisplayRotation()
        }
      }
  /**
   * If the rotation changed, the cached frame is cleared and the new rotation stored inside
   * frameEpoch.reset, then NoFace is reported. The rotation is always pushed to both use cases,
   * and the analyzer is re-armed while recognition is on, so it carries the current epoch version.
   */
  private fun updateDisplayRotation() {
    val rotation = cameraDisplayRotation(context)
    if (rotation != displayRotation) {
      frameEpoch.reset {
        lastFrame = null
        displayRotation = rotation
      }
      onResult?.invoke(FaceRecognizer.Result.NoFace())
    }
    analysis?.targetRotation = rotation
    if (recognitionActive) armCurrentAnalyzer()
    preview?.targetRotation = rotation
  }

  /**
   * The ticket and version are fixed when the analyzer is made. A frame delivered after either
   * moves on is closed unread.
   */
  private fun newAnalyzer(runTicket: Long, frameVersion: Long) =
      ImageAnalysis.Analyzer { image -> analyse(image, runTicket, frameVersion) }

  private fun armCurrentAnalyzer() {
    // No ticket means the gate is stopped, so no analyzer is set.
    val ticket = runGate.ticket() ?: return
    analysis?.setAnalyzer(analysisExecutor, newAnalyzer(ticket, frameEpoch.version))
  }

  /**
   * A quarter of the minimum makes the first "now minus this" large and positive without wrapping,
   * so the first frame always passes the interval check. The same holds for lastFrameAt and
   * lastBindAt.
   */
  @Volatile private var lastRunAt = Long.MIN_VALUE / 4
  /**
   * Frames arriving sooner than this after the last recognition start are dropped.
   */
  var minIntervalMs = 150L
  @Volatile internal var standingDown = false
  /** World-vision shares the single camera: while true, the loop drops its
   * frames and the watchdog leaves the camera alone. */
  @Volatile internal var worldVisionBusy = false
  /**
   * Counts stand-downs since the camera last opened, to grow the retry delay in standDown. An OPEN
   * state resets it to zero.
   */
  private var standDowns = 0
  private var availabilityOn = false
  private var retryJob: Job? = null
  private var freeJob: Job? = null
  private var watchdogJob: Job? = null
  private var watchdogRebinds = 0
  /** While set, loop frames skip recognition and the gesture tap. */
  @Volatile private var enrolMode = false
  private val rearCapture = RearCapture(context)
  private val ownership = CameraOwnership(Dispatchers.Main)
  /** The single generation gate for binds, frames and results. */
  internal val runGate = CameraRunGate()

  /**
   * While the front camera is held by another app, stand down and let the
   * system's availability callback tell us when it is free again. A timer stays
   * as a fallback, with its interval growing while it keeps failing.
   */
  private val cameraManager by lazy { context.getSystemService(Context.CAMERA_SERVICE) as CameraManager }
  /**
   * The first front-facing camera id, or null if there is none or the lookup throws. With null,
   * the availability callback treats every camera as the front one.
   */
  private val frontId by lazy {
    runCatching {
      cameraManager.cameraIdList.firstOrNull { id ->
        cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) ==
            CameraCharacteristics.LENS_FACING_FRONT
      }
    }.getOrNull()
  }
  /** Tracks whether the front camera is free, maintained by the availability
   * callback below. */
  @Volatile internal var frontFree = true

  private val availability =
      object : CameraManager.AvailabilityCallback() {
        override fun onCameraAvailable(cameraId: String) {
          // Only matters while standing down. Any earlier pending settle is cancelled, so the
          // retry happens once, FREE_SETTLE_MS after the latest free signal.
          if (frontId == null || cameraId == frontId) {
            frontFree = true
            if (standingDown) {
              // Give the releasing app a moment before we try.
              freeJob?.cancel()
              freeJob = scope.launch {
                delay(FREE_SETTLE_MS)
                resumeAfterStandDown()
              }
            }
          }
        }

        override fun onCameraUnavailable(cameraId: String) {
          if (frontId == null || cameraId == frontId) frontFree = false
        }
      }

  /**
   * Together with lastBindAt, this measures the quiet gap that ensureRunning and the watchdog
   * compare against their limits.
   */
  @Volatile private var lastFrameAt = Long.MIN_VALUE / 4
  @Volatile private var lastBindAt = Long.MIN_VALUE / 4

  /**
   * Retries at once after a stand-down; otherwise binds the camera again when
   * no frames have arrived for a while.
   */
  fun ensureRunning() {
    // With no owner the loop has not been started, or was stopped, so there is nothing to revive.
    if (boundOwner == null) return
    if (standingDown) {
      Log.i(TAG, "opened while standing down: trying the camera now")
      resumeAfterStandDown()
      return
    }
    // Example: last frame at 10 s, last bind at 8 s, now 15 s gives since = 5000 > 4000, so a
    // rebind starts.
    val since = Clocks.elapsed() - maxOf(lastFrameAt, lastBindAt)
    if (!worldVisionBusy && since > OPEN_QUIET_MS) {
      Log.i(TAG, "opened with no frames for ${since / 1000} s: binding the camera again")
      // Stamping the bind time before launching means repeat calls within 4 s see a fresh bind and
      // do not queue more rebinds.
      lastBindAt = Clocks.elapsed()
      scope.launch { rebind() }
    }
  }

  private fun startWatchdog() {
    // A single watchdog per instance; stop cancels it and start makes a new one.
    if (watchdogJob?.isActive == true) return
    watchdogJob =
        scope.launch {
          delay(WATCHDOG_TICK_MS)
          while (true) {
            // No checks while stopped, standing down or lent to world vision, since no frames are
            // expected then.
            if (boundOwner != null && !standingDown && !worldVisionBusy) {
              val quiet = Clocks.elapsed() - maxOf(lastFrameAt, lastBindAt)
              // The tick is 10 s, so a stall is caught 20 to 30 s after the last frame or bind
              // while watchdogRebinds is under 3.
              if (quiet > watchdogQuietMs()) {
                watchdogRebinds++
                Log.i(
                    TAG,
                    "no front frames for ${quiet / 1000} s: binding the camera again (#$watchdogRebinds)",
                )
                rebind()
              }
            }
            delay(WATCHDOG_TICK_MS)
          }
        }
  }

  private fun watchdogQuietMs(): Long =
      if (watchdogRebinds < 3) WATCHDOG_QUIET_MS else 5 * 60_000L

  /**
   * An OPEN state under a live ticket turns recognition on once and re-arms the analyzer. Any
   * other state drops recognition, and only states that carry an error also stand down.
   */
  private fun onCameraState(s: CameraState) {
    if (s.type == CameraState.Type.OPEN) {
      // While a capture or stand-down has the camera, an OPEN state is not the loop's own and is
      // ignored.
      if (runGate.ticket() == null || worldVisionBusy || standingDown) return
      standDowns = 0
      watchdogRebinds = 0
      if (!recognitionActive) {
        recognitionActive = true
        armCurrentAnalyzer()
        onCameraHeld?.invoke(true)
      }
    } else {
      invalidateRecognition()
      val code = s.error?.code ?: return
      val reason =
          when (code) {
            CameraState.ERROR_CAMERA_IN_USE, CameraState.ERROR_MAX_CAMERAS_IN_USE -> "in use by another app"
            CameraState.ERROR_CAMERA_DISABLED -> "disabled"
            CameraState.ERROR_CAMERA_FATAL_ERROR -> "closed after a fatal error"
            else -> "error $code"
          }
      standDown(reason)
    }
  }

  /**
   * Runs once per stand-down: it stops recognition, drops the state watch, and waits for either
   * the availability callback or the timer.
   */
  private fun standDown(why: String) {
    if (standingDown) return
    standingDown = true
    invalidateRecognition()
    clearCameraWatch()
    // Example: stand-downs 0, 1, 2 and 3 give 30, 60, 120 and 240 s. The fourth computes 480 s and
    // is capped at 300 s, and later ones stay there.
    val base = minOf(30_000L shl minOf(standDowns++, 4), 300_000L)
    Log.i(TAG, "front camera $why: standing down (retry when free, or in ${base / 1000} s)")
    // While a capture owns the camera, its binding is left in place.
    if (!ownership.captureOwned) runCatching { cameraProvider?.unbindAll() }
    if (!availabilityOn) {
      runCatching {
        cameraManager.registerAvailabilityCallback(
            availability, android.os.Handler(android.os.Looper.getMainLooper()))
        availabilityOn = true
      }
    }
    retryJob?.cancel()
    // A fallback for when no availability callback arrives. Either path ends in
    // resumeAfterStandDown.
    retryJob = scope.launch {
      delay(base)
      resumeAfterStandDown()
    }
  }

  /**
   * The flag is cleared before rebinding because rebind skips while standing down. Both timers are
   * cancelled, and the guard turns any late second caller into a no-op.
   */
  internal fun resumeAfterStandDown() {
    if (!standingDown) return
    standingDown = false
    retryJob?.cancel()
    freeJob?.cancel()
    lastBindAt = Clocks.elapsed()
    scope.launch { rebind() }
  }

  fun start(owner: LifecycleOwner) {
    // start may be called repeatedly; the rotation refresh and the watchdog start run each time.
    if (!displayListening) {
      displayManager.registerDisplayListener(displayListener, Handler(Looper.getMainLooper()))
      displayListening = true
    }
    updateDisplayRotation()
    startWatchdog()
    // Already bound to this owner, or its bind is still settling.
    if (boundOwner == owner && (cameraProvider != null || Clocks.elapsed() - lastBindAt < OPEN_QUIET_MS)) return
    boundOwner = owner
    // Starts a run on the gate so that ticket() is non-null for the rebinds below.
    runGate.start()
    lastBindAt = Clocks.elapsed()
    scope.launch { rebind() }
  }

  /**
   * Show a live selfie preview bound alongside the analysis use case. A null
   * view detaches it on the rebind.
   */
  fun setPreview(view: PreviewView?) {
    // The same view is ignored. A new or null view replaces the preview use case, and the rebind
    // applies it.
    if (view == attachedView) return
    attachedView = view
    preview =
        view?.let {
          Preview.Builder().setTargetRotation(displayRotation).build().apply {
            setSurfaceProvider(it.surfaceProvider)
          }
        }
    scope.launch { rebind() }
  }

  /**
   * Binds front analysis, plus the preview if one is set. The ticket is taken before suspending
   * and checked again on the main thread, so a stop or newer run during the provider wait cancels
   * the bind.
   */
  internal suspend fun rebind() {
    val owner = boundOwner ?: return
    val runTicket = runGate.ticket() ?: return
    if (standingDown) {
      Log.i(TAG, "rebind skipped: the front camera is in use by another app")
      return
    }
    val provider = try {
      awaitProvider()
    } catch (e: CancellationException) {
      // Rethrows if this coroutine itself was cancelled; otherwise only the provider was.
      currentCoroutineContext().ensureActive()
      Log.w(TAG, "camera provider cancelled: ${e::class.java.simpleName}")
      return
    } catch (e: Exception) {
      Log.w(TAG, "camera provider failed: ${e::class.java.simpleName}")
      return
    }
    try {
      // The bind runs on the main thread, where CameraX requires bindToLifecycle and unbindAll to
      // be called.
      withMain {
        runGate.ifCurrent(runTicket) {
          // Identity check: start may have switched owners while the provider was awaited.
          if (boundOwner !== owner) return@ifCurrent
          // A capture owns the camera: it restores the loop when done.
          if (!ownership.mayBind()) {
            Log.i(TAG, "rebind deferred: a capture owns the camera")
            return@ifCurrent
          }
          updateDisplayRotation()
          cameraProvider = provider
          // Recognition is invalidated before unbinding, so listeners see no face and a free
          // camera until the new camera reports OPEN.
          invalidateRecognition()
          clearCameraWatch()
          analysis?.clearAnalyzer()
          provider.unbindAll()
          val imageAnalysis =
              ImageAnalysis.Builder()
                  .setTargetRotation(displayRotation)
                  .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                  // RGBA hands us ready pixels — no YUV→NV21 re-pack of the frame
                  .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                  .build()
          // The new analyzer carries this bind's ticket and the current epoch version.
          imageAnalysis.setAnalyzer(analysisExecutor, newAnalyzer(runTicket, frameEpoch.version))
          analysis = imageAnalysis
          val livePreview = preview
          val bound =
              if (livePreview != null) {
                provider.bindToLifecycle(
                    owner,
                    CameraSelector.DEFAULT_FRONT_CAMERA,
                    imageAnalysis,
                    livePreview,
                )
                    .also { Log.i(TAG, "camera bound (front) + live preview") }
              } else {
                provider.bindToLifecycle(owner, CameraSelector.DEFAULT_FRONT_CAMERA, imageAnalysis)
                    .also { Log.i(TAG, "camera bound (front)") }
              }
          // Watching the new camera's state is what later enables recognition, through
          // onCameraState.
          watch(bound, owner)
          cameraInfo = bound.cameraInfo
          lastBindAt = Clocks.elapsed()
        }
      }
    } catch (e: CancellationException) {
      currentCoroutineContext().ensureActive()
      Log.w(TAG, "camera bind cancelled: ${e::class.java.simpleName}")
    } catch (e: Exception) {
      Log.w(TAG, "camera bind failed: ${e::class.java.simpleName}")
    }
  }

  private var stateObserver: Observer<CameraState>? = null
  private var watchedState: LiveData<CameraState>? = null
  /**
   * Bumped by clearCameraWatch, so an observer from an earlier watch ignores any value still
   * delivered to it.
   */
  private var cameraWatchVersion = 0L

  /**
   * Resolves the provider future on the main executor. A failure in get resumes with that
   * exception, and rebind catches it.
   */
  private suspend fun awaitProvider(): ProcessCameraProvider = suspendCancellableCoroutine { cont ->
    val future = ProcessCameraProvider.getInstance(context)
    future.addListener(
        {
          try {
            cont.resume(future.get())
          } catch (e: Exception) {
            cont.resumeWithException(e)
          }
        },
        ContextCompat.getMainExecutor(context))
  }

  /**
   * Runs the block on the main thread and returns its value or rethrows its error. If the caller
   * is cancelled first, the block still runs and its result is dropped.
   */
  private suspend fun <T> withMain(block: () -> T): T = suspendCancellableCoroutine { cont ->
    ContextCompat.getMainExecutor(context).execute {
      try {
        cont.resume(block())
      } catch (e: Throwable) {
        cont.resumeWithException(e)
      }
    }
  }

  private fun watch(bound: Camera, owner: LifecycleOwner) {
    clearCameraWatch()
    val ticket = runGate.ticket() ?: return
    val state = bound.cameraInfo.cameraState
    val version = cameraWatchVersion
    // The first value is the replayed current state: only an OPEN one counts.
    var replayedCurrentValue = true
    val observer =
        Observer<CameraState> { value ->
          if (runGate.ticket() != ticket || cameraWatchVersion != version ||
              watchedState !== state || boundOwner !== owner) {
            return@Observer
          }
          if (replayedCurrentValue) {
            replayedCurrentValue = false
            if (value.type == CameraState.Type.OPEN) onCameraState(value)
          } else {
            onCameraState(value)
          }
        }
    watchedState = state
    stateObserver = observer
    state.observe(owner, observer)
  }

  private fun clearCameraWatch() {
    cameraWatchVersion++
    stateObserver?.let { watchedState?.removeObserver(it) }
    stateObserver = null
    watchedState = null
  }

  /**
   * True only between an OPEN state of the loop's own bind and the next invalidateRecognition;
   * analyse drops frames while it is false.
   */
  @Volatile internal var recognitionActive = false

  private fun analyse(image: ImageProxy, runTicket: Long, admittedFrameVersion: Long) {
    // These checks run before anything is done with the frame. Each refusal closes the image,
    // because CameraX sends no new frame until the current one is closed.
    if (runGate.ticket() != runTicket || frameEpoch.version != admittedFrameVersion ||
        !recognitionActive || standingDown || worldVisionBusy) {
      image.close()
      return
    }
    val now = Clocks.elapsed()
    lastFrameAt = now
    if (worldVisionBusy) { image.close(); return }
    // Reads the version and rotation together, so the geometry check below uses the rotation that
    // belongs to the version it compares.
    val (displayFrameVersion, sourceRotation) = frameEpoch.snapshot { displayRotation }
    if (displayFrameVersion != admittedFrameVersion) {
      image.close()
      return
    }
    // Drop frames whose rotation does not match the current display geometry.
    val expectedRotation = cameraInfo?.getSensorRotationDegrees(sourceRotation)
    // Without cameraInfo there is no expected value and the check is skipped.
    if (expectedRotation != null && image.imageInfo.rotationDegrees != expectedRotation) {
      image.close()
      return
    }
    // Applies the interval throttle, then single flight. busy is claimed only when the frame will
    // actually be converted.
    if (now - lastRunAt < minIntervalMs || !busy.compareAndSet(false, true)) {
      image.close()
      return
    }
    lastRunAt = now
    // A result is delivered only if the profile version at the end still matches this snapshot.
    val profileSnapshot = recognizer.profileVersion
    val bmp: Bitmap
    try {
      bmp = CameraImage.toFaceLoopBitmap(image)
      val frameGeometry = image.imageInfo.rotationDegrees
      if (loggedFrameRotation != frameGeometry) {
        loggedFrameRotation = frameGeometry
        Log.i(
            "FloraCameraGeometry",
            "display_rotation=$sourceRotation sensor_rotation=$frameGeometry " +
                "frame=${bmp.width}x${bmp.height} canonical=180")
      }
    } catch (e: Exception) {
      Log.w(TAG, "frame convert failed: ${e::class.java.simpleName}")
      busy.set(false)
      return
    } finally {
      // The image is closed on every path. The bitmap is used after this, while the image is not.
      image.close()
    }
    // lastFrame keeps its own copy, apart from the bitmap handed to
    // recognition and the gesture tap.
    val frameCopy = bmp.copy(bmp.config ?: Bitmap.Config.ARGB_8888, false)
    var admitted = false
    // Caches the frame only if the run, the recognition state and the epoch version are all still
    // current when it is stored.
    runGate.ifCurrent(runTicket) {
      if (recognitionActive && !standingDown && !worldVisionBusy) {
        admitted = frameEpoch.ifCurrent(displayFrameVersion) { lastFrame = frameCopy }
      }
    }
    if (!admitted) {
      // A refused frame must free busy, or every later frame would be dropped.
      busy.set(false)
      return
    }
    if (!enrolMode) {
      try {
        onGestureFrame?.invoke(bmp)
      } catch (e: Throwable) {
        Log.w(TAG, "gesture frame tap failed: ${e::class.java.simpleName}")
      }
    }
    scope.launch {
      try {
        // Enrol mode is read again here because it may have been set after the gesture tap ran.
        if (enrolMode) return@launch
        val result = recognizer.recognise(bmp, faceLoopFrame = true)
        withContext(Dispatchers.Main) {
          // The result goes out only if the run, the geometry, the profile and the recognition
          // state are all still the same as when the frame was taken.
          if (runGate.ticket() == runTicket && frameEpoch.version == displayFrameVersion &&
              recognizer.profileVersion == profileSnapshot && recognitionActive) {
            onResult?.invoke(result)
          }
        }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        Log.w(TAG, "recognise failed: ${e::class.java.simpleName}")
      } finally {
        // Frees the single-flight slot once recognition ends, whether it succeeded or failed.
        busy.set(false)
      }
    }
  }

  /**
   * Enrolment capture from the loop's latest frame. Rejects the result if the
   * display geometry changed while it was being made. Blocks, so it must be
   * called off the main thread.
   */
  fun captureEnrolmentShot(): Pair<FloatArray?, String> {
    // The version is taken with the frame, so a rotation during the blocking recognition call
    // turns the result into a retry message.
    val (version, frame) = frameEpoch.snapshot { lastFrame }
    val bmp = frame ?: return null to "Camera warming up — try again"
    val r = runBlocking { recognizer.captureEnrolment(bmp, faceLoopFrame = true) }
    return if (frameEpoch.version != version) {
      null to "Screen rotated — hold steady and try again"
    } else {
      r
    }
  }

  /**
   * The UI's enrolment entry point: lend the camera to an enrolment session on
   * the chosen camera, commit each usable vector, and rebind the loop after.
   * `onFrame` is the framing-aid tap. Returns the usable-shot count
   * (0 = camera failure).
   */
  suspend fun capturePersonEnrolmentShots(
      owner: LifecycleOwner,
      front: Boolean,
      previewView: PreviewView?,
      wantGood: Int,
      maxShots: Int,
      gapMs: Long,
      commit: suspend (FloatArray) -> Unit,
      onFrame: (suspend (Bitmap) -> Unit)? = null,
  ): Int {
    val selector = if (front) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
    return try {
      // Passes the ownership helper a release step, a step that clears worldVisionBusy, and a
      // rebind of the loop, with the session running in between.
      ownership.capture(
          ::releaseForCapture,
          { worldVisionBusy = false },
          { rebind() },
      ) {
        rearCapture.captureEnrolmentSession(
            owner,
            selector,
            previewView,
            maxShots,
            wantGood,
            gapMs,
        ) { frame ->
          onFrame?.invoke(frame)
          // Each usable vector is committed as it arrives, and the session counts a shot only when
          // a vector came back.
          val vector = recognizer.captureEnrolment(frame).first
          if (vector != null) commit(vector)
          vector != null
        }
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      Log.w(TAG, "person enrol capture failed: ${e::class.java.simpleName}")
      // A camera failure reports zero usable shots, which the contract treats as a failure.
      0
    }
  }

  /** Pauses the loop and frees the camera for a capture. */
  internal fun releaseForCapture() {
    // Setting this first makes analyse and the watchdog leave the camera alone while it is
    // released.
    worldVisionBusy = true
    invalidateRecognition()
    clearCameraWatch()
    runCatching { cameraProvider?.unbindAll() }
  }

  /**
   * World-vision captures share the vision's single camera. A front capture
   * uses the loop's latest frame when there is one; otherwise the loop is
   * paused while the capture owns the camera, and the camera is restored after.
   */
  suspend fun captureWorldFrame(
      owner: LifecycleOwner,
      front: Boolean = false,
  ): RearCapture.Shot? {
    // The version is taken with the frame, so a rotation while the shot is built is detected
    // below.
    val (version, frame) = frameEpoch.snapshot { lastFrame }
    if (front) {
      val shot =
          RearCapture.shotFromBitmap(frame?.let(CameraImage::rotate180))
      if (shot != null) {
        Log.i(
            TAG,
            "world-vision FRONT capture via live lastFrame (no swap, 180° for display)",
        )
        // If the geometry changed meanwhile, null is returned; there is no fallback to a fresh
        // capture.
        return shot.takeIf { frameEpoch.version == version }
      }
      Log.i(TAG, "world-vision FRONT: no live frame, fresh front one-shot")
    }
    val selector =
        if (front) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
    return try {
      ownership.capture(
          ::releaseForCapture,
          { worldVisionBusy = false },
          { restoreOrdinaryCamera { rebind() } },
      ) {
        rearCapture.captureRearJpegBase64(owner, selector = selector)
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      Log.w(TAG, "world-vision capture failed: ${e::class.java.simpleName}")
      null
    }
  }

  /**
   * Stops recognition and drops the latest frame; listeners see the camera as
   * released and no face.
   */
  private fun invalidateRecognition() {
    // Cleared first, so analyse refuses frames already queued.
    recognitionActive = false
    frameEpoch.reset { lastFrame = null }
    onCameraHeld?.invoke(false)
    onResult?.invoke(FaceRecognizer.Result.NoFace())
  }

  fun stop() {
    // The gate stops first, so any in-flight rebind, observer or result sees no ticket and does
    // nothing.
    runGate.stop()
    invalidateRecognition()
    analysis?.clearAnalyzer()
    boundOwner = null
    // Clears the stand-down so a later start can bind; the retry and free timers are cancelled
    // below.
    standingDown = false
    clearCameraWatch()
    if (displayListening) {
      displayManager.unregisterDisplayListener(displayListener)
      displayListening = false
    }
    runCatching { cameraProvider?.unbindAll() }
    cameraProvider = null
    retryJob?.cancel()
    freeJob?.cancel()
    watchdogJob?.cancel()
    if (availabilityOn) {
      runCatching { cameraManager.unregisterAvailabilityCallback(availability) }
      availabilityOn = false
    }
  }

  /** Irreversible release; [stop] only detaches from the lifecycle. */
  fun close() {
    // After stop, the scope is cancelled and joined for at most 500 ms. The scope is then dead, so
    // no instance method that launches work can run again.
    stop()
    // Give work still in flight a bounded chance to wind down.
    runCatching {
      runBlocking {
        withTimeout(CLOSE_JOIN_TIMEOUT_MS) { scope.coroutineContext[Job]?.cancelAndJoin() }
      }
    }
    rearCapture.close()
    // The executor takes no new analyzer work. Frames already running get up to 500 ms to finish.
    analysisExecutor.shutdown()
    runCatching { analysisExecutor.awaitTermination(CLOSE_JOIN_TIMEOUT_MS, TimeUnit.MILLISECONDS) }
  }
}
