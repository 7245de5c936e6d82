package online.telderia.floravivo.face

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.SystemClock
import android.util.Log
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.label.ImageLabeling
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import kotlinx.coroutines.tasks.await
import kotlin.math.max
import online.telderia.floravivo.Clocks
import online.telderia.floravivo.DevLog
import online.telderia.floravivo.FaceDeletion

/**
 * The "who is this face" engine: ML Kit face detection picks the largest face,
 * it's cropped (with margin) and embedded by [FaceEmbedder]. Matching is done
 * offline against ALL stored people (owner + enrolled others) via [FaceStore].
 * Every recognition pass also carries throttled ML Kit scene labels.
 *
 * Recognition and enrolment captures run exclusively on the inference thread.
 */
class FaceRecognizer(context: Context) {

    private val inference = RecognizerThread()
    /**
     * The embedder is created on the inference thread, the same thread that later runs every
     * embed, and construction blocks until that finishes. Null when the model or its runtime
     * can't load: faces are then still detected, but none is embedded.
     */
    private val embedder: FaceEmbedder? = runCatching { inference.blocking { FaceEmbedder(context) } }
        .onFailure { Log.w(TAG, "face embedder unavailable: ${it.javaClass.simpleName}") }
        .getOrNull()
    private val store = FaceStore(context)
    private val profileEpoch = FaceProfileEpoch()

    private val detector = FaceDetection.getClient(
        FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
            .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
            // Classification supplies the eye-open probabilities used as
            // liveness cues.
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
            .setMinFaceSize(0.10f)
            .enableTracking()
            .build(),
    )

    /**
     * ML Kit image labeler for the whole frame. It answers "what's in the
     * picture" (cat, desk, computer); the labels travel with every [Result].
     */
    private val imageLabeler = ImageLabeling.getClient(ImageLabelerOptions.DEFAULT_OPTIONS)

    /** Toggle scene labelling (default ON). */
    @Volatile private var sceneEnabled: Boolean = true
    fun setSceneEnabled(on: Boolean) { sceneEnabled = on }

    /** Throttle state: time of the last labelling and its cached result. */
    @Volatile private var lastLabelsAt = 0L
    @Volatile private var lastLabels: List<Pair<String, Float>> = emptyList()

    /**
     * Minimum time between scene labellings; clamped to 1–5 s when used.
     * Between labellings the newest cached labels are returned.
     */
    @Volatile var sceneIntervalMs: Long = SCENE_EVERY_MS

    /**
     * Cosine similarity decision threshold a person's grant score must reach
     * to match. Replaced by the owner's calibrated threshold when one is stored.
     */
    var threshold: Float = ThresholdCalibration.DEFAULT_THRESHOLD

    /** Margin handed to [MatchMath.grantSimilarity] for adaptive-anchor scores. */
    var adaptiveMatchMargin: Float = 0.06f

    /**
     * A stricter similarity an observation must clear to be written back into
     * the owner's adaptive anchors (see [adaptiveLearnOwner]). Higher than the
     * recognition [threshold] so only unambiguous sightings are learned.
     */
    var adaptiveThreshold: Float = 0.80f

    /**
     * Owner-only adaptive anchor upkeep. When an observation identifies the
     * owner at or above [adaptiveThreshold], the embedding is added to the
     * owner's adaptive anchors, provided the profile is still at [expectedVersion].
     *
     * No-ops if the owner isn't enrolled or the observation isn't confident enough.
     *
     * @return true when the sighting was written into the owner's profile.
     */
    fun adaptiveLearnOwner(
        embedding: FloatArray,
        similarity: Float,
        expectedVersion: Long = profileVersion,
    ): Boolean {
        if (!store.isOwnerEnrolled()) return false
        if (similarity < adaptiveThreshold) return false
        // The write only happens while the profile epoch still equals expectedVersion. A clear or
        // forget after the sighting was scored bumps the epoch, so the stale embedding is dropped
        // rather than learned into a reset profile.
        val learned = profileEpoch.ifCurrent(expectedVersion) {
            store.addOwnerAdaptive(embedding)
        }
        if (!learned) return false
        if (DevLog.on) {
            Log.i(TAG, "adaptive owner add (sim=$similarity) -> adaptive=${store.ownerAdaptiveCount()}")
        }
        return learned
    }

    /** Diagnostics: the owner's adaptive-anchor count. */
    fun ownerAdaptiveCount(): Int = store.ownerAdaptiveCount()

    /** Minimum mean luma (0..255) of the face crop to run recognition or
     *  accept an enrolment capture. Settable for diagnostics. */
    var minMeanLuma: Float = FaceQuality.MIN_MEAN_LUMA

    /** Minimum luma spread (0..255) of the face crop to run recognition or
     *  accept an enrolment capture. Settable for diagnostics. */
    var minStdLuma: Float = FaceQuality.MIN_STD_LUMA

    /**
     * Minimum blur variance of the face crop for an ENROLMENT capture to be
     * accepted. A crop scoring below [minBlurVar] is rejected as too blurry.
     * Settable for diagnostics.
     */
    var minBlurVar: Float = FaceQuality.MIN_BLUR_VAR

    /** Diagnostics toggle: when false, the blur floor above is bypassed. */
    var blurGateEnabled: Boolean = true

    init {
        // Touch the owner entry once up front; any failure is ignored.
        runCatching { store.get("owner") }
        // Take the owner's calibrated threshold, if stored, within 0.55..0.66.
        store.ownerThreshold()?.let {
            // A stored value outside the range is pulled in, e.g. 0.70 loads as 0.66 and 0.50 as
            // 0.55.
            threshold = it.coerceIn(ThresholdCalibration.FLOOR, ThresholdCalibration.DEFAULT_THRESHOLD)
            Log.i(TAG, "loaded calibrated owner threshold=$threshold")
        }
    }

    val profileVersion: Long get() = profileEpoch.version

    val embeddingDim: Int get() = embedder?.embeddingDim ?: 0
    fun isEnrolled(): Boolean = store.isOwnerEnrolled()   // owner registered
    fun shotCount(): Int = store.ownerShotCount()             // owner shots
    fun peopleCount(): Int = store.count()

    /** Recognise the largest face in [frame] on the inference thread. */
    suspend fun recognise(frame: Bitmap, faceLoopFrame: Boolean = false): Result =
        inference.exclusive { recogniseOwned(frame, faceLoopFrame) }

    /**
     * Detects, quality-checks, embeds and matches the largest face in [frame]
     * against every stored person. [faceLoopFrame] frames are rotated 180°
     * for detection; the returned box is in [frame]'s coordinates.
     */
    private suspend fun recogniseOwned(frame: Bitmap, faceLoopFrame: Boolean): Result {
        if (closed) return Result.NoFace()
        // Only detection and labelling see the rotated copy. The crop below is cut from the
        // original frame once the box has been mapped back.
        val recognitionFrame = if (faceLoopFrame) CameraImage.rotate180(frame) else frame
        val image = InputImage.fromBitmap(recognitionFrame, 0)
        // Throttled, independent scene labeling (at most once per sceneIntervalMs).
        val labels = labelScene(image)
        val t1 = Clocks.elapsed()
        val faces = detectFaces(image)
        val detectMs = Clocks.elapsed() - t1
        val face = largest(faces)
        if (face == null) {
            if (DevLog.on) {
                Log.i(TAG, "LOOK: no usable face detected (mlkit faces=${faces.size}, detectMs=$detectMs)")
            }
            return Result.NoFace(labels)
        }

        // The detector box is in the rotated copy's coordinates when faceLoopFrame is set; this
        // maps it back and clamps it to the frame.
        val box = frameBox(face.boundingBox, frame.width, frame.height, faceLoopFrame)
        // Recognition accepts faces from 24 px, while enrolment demands 48 px.
        if (box.width() < 24 || box.height() < 24) {
            if (DevLog.on) {
                Log.i(TAG, "LOOK: face too small ${box.width()}x${box.height()} (min 24) — come closer")
            }
            return Result.NoFace(labels)
        }

        // Upright crops are turned to the face-loop orientation, so this embedding shares the
        // orientation of the stored shots.
        val crop = embeddingCrop(frame, box, faceLoopFrame)
        val q = FaceQuality.analyse(crop)
        if (!q.passes(
                minMean = minMeanLuma,
                minStd = minStdLuma,
            )
        ) {
            if (DevLog.on) {
                Log.i(
                    TAG,
                    "LOOK: skipped — low light/contrast " +
                        "(mean=${"%.1f".format(q.meanLuma)}/min$minMeanLuma " +
                        "std=${"%.1f".format(q.stdLuma)}/min$minStdLuma) — needs better light",
                )
            }
            return Result.LowQuality(q.meanLuma, q.stdLuma, labels)
        }

        // Nobody enrolled: skip the embedding, there is nothing to match.
        if (store.count() == 0) {
            if (DevLog.on) {
                Log.i(TAG, "LOOK: good face + quality but NOBODY enrolled (store.count=0)")
            }
            return Result.FaceButNotEnrolled(box, frame.width, frame.height, labels)
        }

        // close() may have run while detection or labelling was suspended, so this is checked
        // again before touching the embedder.
        if (closed) return Result.NoFace(labels)
        val t2 = Clocks.elapsed()
        val emb = embedder?.embed(crop) ?: return Result.NoFace(labels)
        val embedMs = Clocks.elapsed() - t2

        // Pick the person with the best grant score and keep that person's
        // display score alongside it.
        var best: FaceStore.Person? = null
        // Both scores start at -1, the cosine floor. The strict comparison below keeps the earlier
        // person on a tie.
        var bestDisplaySim = -1f    // display score of the best-granting person
        var bestGrantScore = -1f    // best grant score over all people
        for (p in store.allPeople()) {
            val grantScore = grantSimilarity(emb, p)
            if (grantScore > bestGrantScore) {
                bestGrantScore = grantScore
                // The display score is computed only for a new leader, not for every person.
                bestDisplaySim = displaySimilarity(emb, p)
                best = p
            }
        }

        // A match needs the best grant score to reach the threshold.
        val matched = best != null && bestGrantScore >= threshold

        // Liveness cues straight off this frame's classification — no extra CPU.
        val eye = (face.leftEyeOpenProbability ?: face.rightEyeOpenProbability)?.let { left ->
            val right = face.rightEyeOpenProbability
            // If both eyes are reported, they are averaged, e.g. 0.8 and 0.6 give 0.7. If only one
            // is reported, that value is used, and if neither is, the result is null.
            if (right != null) (left + right) / 2f else left
        }
        val eulerY = face.headEulerAngleY
        val eulerX = face.headEulerAngleX

        if (DevLog.on) {
            val who = when {
                best == null -> "none"
                best!!.isOwner -> "owner"
                else -> "person#${store.allPeople().indexOfFirst { it.key == best!!.key }}"
            }
            val verdict = if (matched) "MATCH($who)" else "NO-MATCH(below thr)"
            Log.i(
                TAG,
                "LOOK: face=${box.width()}x${box.height()} q(mean=${"%.1f".format(q.meanLuma)},std=${"%.1f".format(q.stdLuma)}) " +
                    "enrolled=${store.count()} best=$who grant=${"%.3f".format(bestGrantScore)} " +
                    "display=${"%.3f".format(bestDisplaySim)} thr=${"%.3f".format(threshold)} -> $verdict " +
                    "eye=${eye?.let { "%.2f".format(it) } ?: "n/a"} eulerY=${"%.1f".format(eulerY)} eulerX=${"%.1f".format(eulerX)} " +
                    "detectMs=$detectMs embedMs=$embedMs",
            )
        }

        // A Match is returned even below the threshold. Identity fields are gated on matched,
        // while bestIsOwner and ownerGrant describe the best candidate regardless.
        return Result.Match(
            box = box, frameW = frame.width, frameH = frame.height,
            isOwner = matched && best!!.isOwner,
            bestIsOwner = best?.isOwner == true,
            ownerGrant = bestGrantScore.coerceAtLeast(0f),
            name = if (matched) best!!.displayName else null,
            trusted = matched && best!!.trusted,
            similarity = bestDisplaySim,
            detectMs = detectMs, embedMs = embedMs,
            // Copy so the result owns its embedding.
            embedding = emb.copyOf(),
            eyeOpen = eye, eulerY = eulerY, eulerX = eulerX,
            labels = labels,
            personKey = if (matched) best!!.key else null,
            trackingId = face.trackingId,
            observedAtElapsedMs = 0L,
        )
    }

    /** Embed the largest face in [frame]; same as [captureEnrolment] on an upright frame. */
    suspend fun embedLargestFace(frame: Bitmap): Pair<FloatArray?, String> = captureEnrolment(frame)

    /** Whether [embedding] reaches the threshold against the enrolled owner. */
    fun matchesOwner(embedding: FloatArray): Boolean {
        val owner = store.get("owner") ?: return false
        return grantSimilarity(embedding, owner) >= threshold
    }

    fun commitOwnerShot(
        embedding: FloatArray,
        expectedVersion: Long = profileVersion,
    ): Boolean = profileEpoch.ifCurrent(expectedVersion) {
        store.addOwnerShot(embedding)
        recalibrateOwnerThreshold()
    }

    /**
     * Re-measure the owner's threshold from the owner's stored shots and
     * persist it. When calibration isn't possible the current threshold is
     * left as is.
     */
    fun recalibrateOwnerThreshold() {
        val owner = store.get("owner") ?: return
        // 0.66 is the default used when calibration cannot run. A calibrated value is applied and
        // stored without the 0.55..0.66 clamp; init applies that clamp on the next load.
        val r = ThresholdCalibration.calibrate(owner.shots, ThresholdCalibration.DEFAULT_THRESHOLD)
        if (!r.calibrated) {
            Log.i(TAG, "threshold calibration skipped (shots=${owner.shots.size}); default=$threshold")
            return
        }
        threshold = r.threshold
        store.setOwnerThreshold(r.threshold)
        Log.i(
            TAG,
            "CALIBRATE owner threshold=${"%.3f".format(r.threshold)} " +
                "genuineMin=${"%.3f".format(r.genuineMin)} genuineMean=${"%.3f".format(r.genuineMean)} " +
                "pairs=${r.pairCount} shots=${owner.shots.size}",
        )
    }

    fun commitPersonShot(
        name: String,
        embedding: FloatArray,
        trusted: Boolean,
        expectedVersion: Long = profileVersion,
    ): Boolean {
        var added = false
        // Both the epoch check and the store must accept: a stale version or a refused shot
        // returns false.
        val stored = profileEpoch.ifCurrent(expectedVersion) {
            added = store.addPersonShot(name, embedding, trusted)
        }
        return stored && added
    }

    fun isTrustedPerson(name: String): Boolean = store.isTrustedPerson(name)

    /**
     * Embed the largest face in [frame] for enrolment, on the inference thread.
     *
     * Returns the embedding and "ok", or null + a human reason
     * ("No face yet", "Come a little closer", too dark, too blurry).
     */
    suspend fun captureEnrolment(frame: Bitmap, faceLoopFrame: Boolean = false): Pair<FloatArray?, String> =
        inference.exclusive { captureEnrolmentOwned(frame, faceLoopFrame) }

    private suspend fun captureEnrolmentOwned(frame: Bitmap, faceLoopFrame: Boolean): Pair<FloatArray?, String> {
        if (closed) return null to "Camera warming up — try again"
        val enrolmentFrame = if (faceLoopFrame) CameraImage.rotate180(frame) else frame
        val image = InputImage.fromBitmap(enrolmentFrame, 0)
        val faces = detectFaces(image)
        val face = largest(faces) ?: return null to "No face yet — point the camera at your face"
        val box = frameBox(face.boundingBox, frame.width, frame.height, faceLoopFrame)
        // Enrolment needs a larger face than recognition (48 px versus 24 px), so stored shots
        // come from closer, more detailed crops.
        if (box.width() < 48 || box.height() < 48) {
            return null to "Come a little closer"
        }
        val crop = embeddingCrop(frame, box, faceLoopFrame)
        val q = FaceQuality.analyse(crop)
        // These are the same luma floors recognition uses, so an accepted enrolment crop would
        // also pass recognition's quality gate.
        if (!q.passes(minMeanLuma, minStdLuma)) {
            return null to "It's too dark — find better light and try again"
        }
        // Only enrolment is gated on blur; recognition frames skip this check.
        if (blurGateEnabled) {
            val blur = FaceQuality.blurVariance(crop)
            if (blur < minBlurVar) {
                Log.i(TAG, "enrol rejected: too blurry (var=${"%.1f".format(blur)} < $minBlurVar)")
                return null to "Hold still a moment — that was a little blurry"
            }
        }
        // Detection suspended above, so close() may have happened in the meantime.
        if (closed) return null to "Camera warming up — try again"
        val e = embedder ?: return null to "Face recognition isn't available on this phone"
        return e.embed(crop) to "ok"
    }

    /** Clear the owner's enrolment and restore the default threshold floor. */
    fun clearEnrolment() {
        // The epoch is bumped together with the clear, so commits still carrying the old version
        // are refused afterwards. The threshold is raised to at least 0.66, and a higher value is
        // kept.
        profileEpoch.reset {
            store.clearOwner()
            threshold = maxOf(threshold, ThresholdCalibration.DEFAULT_THRESHOLD)
        }
    }

    /** Forget a specific identity by store key. */
    fun forgetPerson(key: String) {
        FaceDeletion.forgetNamed(store, profileEpoch, key)
    }

    /** Snapshot of all enrolled people. */
    fun allPeople(): List<FaceStore.Person> = store.allPeople()

    /**
     * Promote [name] to TRUSTED using the [witnessed] face embeddings, if the
     * profile is still at [expectedVersion]. Returns whether the store
     * accepted the promotion.
     */
    fun promoteToTrusted(
        name: String,
        witnessed: List<FloatArray>,
        expectedVersion: Long = profileVersion,
    ): Boolean {
        var promoted = false
        val stored = profileEpoch.ifCurrent(expectedVersion) {
            promoted = store.promoteToTrusted(name, witnessed)
        }
        return stored && promoted
    }

    /** Dev diagnostic: run the embedder's self-benchmark on the inference thread. */
    suspend fun benchmark() {
        inference.exclusive {
            if (!closed) embedder?.selfBenchmark()
        }
    }

    /**
     * A closed recognizer or a detector error yields an empty list, which callers treat as "no
     * face".
     */
    private suspend fun detectFaces(image: InputImage): List<Face> = try {
        if (closed) {
            emptyList()
        } else {
            detector.process(image).await()
        }
    } catch (e: Exception) {
        Log.w(TAG, "detect error ${e.javaClass.simpleName}"); emptyList()
    }

    /** Independent ML Kit image labeling, throttled by [sceneIntervalMs] (1–5 s). */
    private suspend fun labelScene(image: InputImage): List<Pair<String, Float>> {
        try {
            if (closed || !sceneEnabled) return emptyList()
            val now = SystemClock.elapsedRealtime()
            // The interval is clamped when read, e.g. 200 ms acts as 1 s and 10 s as 5 s. Inside
            // the interval the cached labels are returned, even if they came from an earlier
            // frame.
            if (now - lastLabelsAt < sceneIntervalMs.coerceIn(1_000L, 5_000L)) return lastLabels
            val out = imageLabeler.process(image).await()
                .map { it.text to it.confidence }
            // On failure the catch returns an empty list without updating the cache or timestamp,
            // so the next frame tries again.
            lastLabels = out
            lastLabelsAt = now
            return out
        } catch (e: Exception) {
            Log.w(TAG, "label error ${e.javaClass.simpleName}")
            return emptyList()
        }
    }

    /**
     * Score used for matching: cosine against the mean and every shot,
     * combined with the adaptive-anchor scores by [MatchMath.grantSimilarity].
     */
    private fun grantSimilarity(emb: FloatArray, p: FaceStore.Person): Float {
        // The extra slot holds the score against the mean.
        val samples = ArrayList<Float>(p.shots.size + 1)
        samples += FaceEmbedder.cosine(emb, p.mean)
        for (shot in p.shots) samples += FaceEmbedder.cosine(emb, shot)
        val adaptiveScores = p.adaptive.map { FaceEmbedder.cosine(emb, it) }
        return MatchMath.grantSimilarity(samples, adaptiveScores, adaptiveMatchMargin)
    }

    /** Diagnostic display strength: best cosine against the mean and all
     * match vectors. */
    private fun displaySimilarity(emb: FloatArray, p: FaceStore.Person): Float {
        var best = FaceEmbedder.cosine(emb, p.mean)
        // The display score uses matchVectors, while the grant score uses shots and adaptive
        // anchors, so the two can rank people differently.
        for (s in p.matchVectors) best = max(best, FaceEmbedder.cosine(emb, s))
        return best
    }

    /**
     * Faces are ranked by box area, and the first face wins a tie.
     */
    private fun largest(faces: List<Face>): Face? =
        faces.maxByOrNull { it.boundingBox.width() * it.boundingBox.height() }

    @Volatile private var closed = false
    fun close() {
        // This is set before anything is released, so in-flight passes stop at their next closed
        // check instead of using a closed client.
        closed = true
        try {
            detector.close()
        } catch (t: Throwable) {
            // Best effort: shutdown continues regardless.
        }
        try {
            imageLabeler.close()
        } catch (t: Throwable) {
            // Best effort: shutdown continues regardless.
        }
        // The embedder is released through the inference thread, and close() waits at most
        // CLOSE_TIMEOUT_MS for that.
        inference.close(CLOSE_TIMEOUT_MS) { embedder?.close() }
    }

    companion object {
        private const val TAG = "FaceRecognizer"
        /** Default scene-labelling interval; labelling never runs more often than this. */
        const val SCENE_EVERY_MS = 1_000L
        /** How long close() waits on the inference thread to release the embedder. */
        private const val CLOSE_TIMEOUT_MS = 500L

        /** Map a detector box into [width]x[height] frame coordinates, undoing
         * the 180-degree rotation when [rotatedCopy], and clamp it to the frame. */
        internal fun frameBox(
            box: Rect,
            width: Int,
            height: Int,
            rotatedCopy: Boolean,
        ): Rect {
            // A 180° rotation keeps the dimensions, so the original frame's width and height
            // describe the rotated copy too.
            val rotated = if (rotatedCopy) {
                FaceFrameCoordinates.rotate180(
                    FaceFrameCoordinates.Box(
                        box.left,
                        box.top,
                        box.right,
                        box.bottom,
                    ),
                    width,
                    height,
                )
            } else {
                FaceFrameCoordinates.Box(box.left, box.top, box.right, box.bottom)
            }
            return clampBox(
                Rect(rotated.left, rotated.top, rotated.right, rotated.bottom),
                width,
                height,
            )
        }

        /**
         * Crop the face from [frame]. Crops taken from an upright frame are
         * converted to the face-loop orientation, so every embedding shares it.
         */
        internal fun embeddingCrop(
            frame: Bitmap,
            box: Rect,
            faceLoopFrame: Boolean,
        ): Bitmap {
            val crop = cropFace(frame, box)
            return if (faceLoopFrame) crop else CameraImage.uprightToFaceLoop(crop)
        }

        /** Clamp a face box to the frame (detector boxes occasionally overshoot). */
        fun clampBox(b: Rect, w: Int, h: Int): Rect =
            Rect(
                b.left.coerceIn(0, w - 1), b.top.coerceIn(0, h - 1),
                b.right.coerceIn(1, w), b.bottom.coerceIn(1, h),
            )

        /** Crop the face region with a margin. */
        fun cropFace(src: Bitmap, box: Rect, margin: Float = 0.2f): Bitmap {
            // The margin is a fraction of the box on each side. For example, a 100x80 box at 0.2
            // gives mx=20 and my=16, for a 140x112 crop before edge clamping.
            val mx = (box.width() * margin).toInt(); val my = (box.height() * margin).toInt()
            val x = (box.left - mx).coerceAtLeast(0); val y = (box.top - my).coerceAtLeast(0)
            val x2 = (box.right + mx).coerceAtMost(src.width); val y2 = (box.bottom + my).coerceAtMost(src.height)
            // The size is floored at 1 so createBitmap is never asked for a zero-width or
            // zero-height bitmap.
            return Bitmap.createBitmap(src, x, y, (x2 - x).coerceAtLeast(1), (y2 - y).coerceAtLeast(1))
        }
    }

    /**
     * Every outcome, including early exits, carries the scene labels read for the frame.
     */
    sealed class Result {
        abstract val labels: List<Pair<String, Float>>  // scene labels read with this frame, any outcome
        /** No usable face detected this frame (also the early-return fallback). */
        data class NoFace(
            override val labels: List<Pair<String, Float>> = emptyList(),
        ) : Result()

        /** A face IS detected, but the crop is too dark / low-contrast to
         *  recognise reliably, so no identity is read. Distinct from NoFace
         *  (nothing there at all). */
        data class LowQuality(
            val meanLuma: Float,
            val stdLuma: Float,
            override val labels: List<Pair<String, Float>> = emptyList(),
        ) : Result()

        /**
         * A good face is present but NO ONE is enrolled yet
         * (`store.count() == 0`). No embedding is computed (there's nobody to
         * match), so this carries only the box.
         */
        data class FaceButNotEnrolled(
            val box: Rect, val frameW: Int = 0, val frameH: Int = 0,
            override val labels: List<Pair<String, Float>> = emptyList(),
        ) : Result()

        /** A face IS seen and embedded. [isOwner], [name], [trusted] and
         *  [personKey] describe the matched person (unset when the best grant
         *  score is below the threshold); [bestIsOwner] and [ownerGrant]
         *  describe the best candidate regardless of the threshold, and
         *  [similarity] is that candidate's display score. */
        data class Match(
            val box: Rect, val frameW: Int, val frameH: Int,
            val isOwner: Boolean,
            val bestIsOwner: Boolean,
            val ownerGrant: Float,
            val name: String?,
            val trusted: Boolean,
            val similarity: Float,
            val detectMs: Long, val embedMs: Long,
            val embedding: FloatArray,           // face embedding of this frame
            val eyeOpen: Float?,                 // 0..1 eye-open prob (liveness cue)
            val eulerY: Float, val eulerX: Float,// head pose degrees (liveness cues)
            override val labels: List<Pair<String, Float>> = emptyList(),
            /** Which store Person matched (null if no match). */
            val personKey: String? = null,
            /** ML Kit tracking id of the face. */
            val trackingId: Int? = null,
            /** ElapsedRealtime at which this result's pixels were captured. */
            val observedAtElapsedMs: Long = 0L,
        ) : Result()
    }
}
