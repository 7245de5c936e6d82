package online.telderia.floravivo.guard

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import online.telderia.floravivo.guard.GuardEnvelope.Cmd

/**
 * Runs one capture command (photo, short video, live preview, microphone clip) under the media
 * session, and hands what it made to [run]'s upload; the session's lease is released after.
 */
class GuardMediaCapture(private val context: Context) {

    suspend fun run(
        c: GuardEnvelope.Command,
        preview: suspend (ByteArray, Int, () -> Boolean) -> Unit,
        upload: suspend (ByteArray, String, () -> Boolean) -> String,
    ): Reported {
        val front = c.args["camera"] != "rear"
        val seconds = c.args["seconds"]?.toIntOrNull()
        val limit = when (c.cmd) {
            Cmd.PHOTO -> null
            Cmd.VIDEO -> 1..5
            Cmd.CAMERA_PREVIEW -> 1..60
            Cmd.MIC_CLIP -> 1..10
            else -> return Reported("failed", "not a capture")
        }
        if (limit != null && (seconds == null || seconds !in limit)) {
            return Reported("failed", "seconds must be ${limit.first}-${limit.last}")
        }
        val media = host(context) ?: return Reported("failed", "Flora is not running, so nothing can be captured")
        return GuardMediaSession.run(GuardRecoveryCapture.enabled(context)) { leased ->
            val deadline = SystemClock.elapsedRealtime() + (seconds ?: 0) * 1000L
            // A preview runs for its seconds; every capture ends when the session is stopped.
            val current = if (c.cmd == Cmd.CAMERA_PREVIEW) {
                { leased() && SystemClock.elapsedRealtime() < deadline }
            } else leased
            if (!media.prepare(c.cmd != Cmd.MIC_CLIP)) {
                return@run Reported("failed", "refused: Android did not allow the capture right now")
            }
            try {
                capture(media, c.cmd, front, seconds ?: 0, current, preview, upload)
            } catch (e: CancellationException) {
                // A capture that saw itself stopped ends as stopped; a cancelled client ends here.
                currentCoroutineContext().ensureActive()
                Reported("failed", "capture stopped")
            } catch (e: Exception) {
                Reported("failed", if (!leased()) "capture stopped" else "capture failed: ${e.javaClass.simpleName}")
            } finally {
                media.finish(leased())
            }
        } ?: Reported("failed", "busy: another capture runs, or Flora is in use or off screen")
    }

    private suspend fun capture(
        media: GuardMediaHost,
        cmd: Cmd,
        front: Boolean,
        seconds: Int,
        current: () -> Boolean,
        preview: suspend (ByteArray, Int, () -> Boolean) -> Unit,
        upload: suspend (ByteArray, String, () -> Boolean) -> String,
    ): Reported = when (cmd) {
        Cmd.PHOTO -> media.photo(front, current)?.let { Reported("done", "photo sent: ${upload(it, "image/jpeg", current)}") }
            ?: Reported("failed", "the camera gave no usable photo")
        Cmd.VIDEO -> media.video(front, seconds, current, null)?.let { Reported("done", "video sent: ${upload(it, "video/mp4", current)}") }
            ?: Reported("failed", "the camera gave no usable clip")
        Cmd.CAMERA_PREVIEW -> Reported("done", "${media.preview(front, current, preview)} preview frames sent")
        else -> micClip(seconds, current)?.let { Reported("done", "sound sent: ${upload(GuardMediaPolicy.wav(it), "audio/wav", current)}") }
            ?: Reported("failed", "the microphone gave no sound")
    }

    /** 16-bit mono PCM from the microphone for [seconds], or null when it can't be had. */
    @SuppressLint("MissingPermission")
    private suspend fun micClip(seconds: Int, current: () -> Boolean): ByteArray? = withContext(Dispatchers.IO) {
        val rate = GuardMediaPolicy.SAMPLE_RATE
        val min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (min <= 0) return@withContext null
        val record = AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(min, rate))
        try {
            if (record.state != AudioRecord.STATE_INITIALIZED) return@withContext null
            val pcm = ByteArray(rate * 2 * seconds)
            record.startRecording()
            var size = 0
            while (size < pcm.size && current()) {
                val read = record.read(pcm, size, minOf(4096, pcm.size - size))
                if (read <= 0) break
                size += read
            }
            if (!current()) throw IllegalStateException("capture stopped")
            (size - size % 2).takeIf { it >= 2 }?.let { pcm.copyOf(it) }
        } finally {
            runCatching { record.stop() }
            record.release()
        }
    }

    companion object {
        /** Where the frames come from; the default is [GuardMediaHost.of]. */
        internal var host: (Context) -> GuardMediaHost? = GuardMediaHost::of
    }
}
