/*
 * Streams 16-bit mono 24 kHz PCM chunks into a lazily built low-latency AudioTrack. An odd
 * trailing byte is held back until the next chunk so every write stays sample-aligned. write opens
 * the track on the first aligned data, finish waits for the playback head to reach the written
 * sample count, and stop releases the track once through PcmOutputRelease. Once the stopped flag
 * is set, write, open and finish refuse further work, and the instance cannot restart.
 */
package online.telderia.floravivo.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.SystemClock
import kotlin.math.max

/**
 * Incremental 24 kHz pcm_s16le [AudioTrack] with drop-free odd-byte carry. The incoming-byte
 * carry is not synchronized. [stop] releases the currently published [AudioTrack].
 */
internal class StreamingPcmPlayer {
    @Volatile private var track: AudioTrack? = null
    private val release = PcmOutputRelease()
    @Volatile private var bytesWritten = 0
    @Volatile private var stopped = false
    /**
     * Holds the odd byte left from the previous write; it is prepended to the next chunk so a
     * sample split across chunks plays whole.
     */
    private var pendingByte: Byte? = null

    val localAudioReleased: Boolean
        get() = stopped && release.succeeded

    @Synchronized
    private fun open(): AudioTrack {
        check(!stopped)
        // Reuses the published track, so only the first aligned write builds one.
        track?.let { return it }
        val min = AudioTrack.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        check(min > 0)
        val created = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setBufferSizeInBytes(max(min, FRAME_BYTES))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
            .build()
        // Publishes the track before the state check so the stop() below can release the
        // uninitialised track.
        track = created
        if (created.state != AudioTrack.STATE_INITIALIZED) {
            stop()
            error("audio unavailable")
        }
        created.play()
        return created
    }

    fun write(bytes: ByteArray) {
        check(!stopped)
        val pending = pendingByte
        // For example, a pending byte plus a 5-byte chunk gives a 6-byte copy with the carried
        // byte first.
        val whole = if (pending == null) bytes else ByteArray(bytes.size + 1).also {
            it[0] = pending
            bytes.copyInto(it, 1)
        }
        try {
            val carry = whole.size % 2
            // With 7 bytes, byte 6 is held back and 6 are written; an even total clears the carry.
            pendingByte = whole.takeIf { carry == 1 }?.last()
            val aligned = whole.size - carry
            if (aligned == 0) return
            val active = open()
            var written = 0
            while (written < aligned) {
                check(!stopped)
                // Makes blocking writes of at most 512 bytes and rechecks stopped between them, so
                // a stop() from another thread ends the loop.
                val wrote = active.write(
                    whole,
                    written,
                    minOf(512, aligned - written),
                    AudioTrack.WRITE_BLOCKING,
                )
                // A zero count, a negative error code or an odd count aborts the write by
                // throwing.
                check(wrote > 0 && wrote % 2 == 0) { "audio write failed" }
                written += wrote
                bytesWritten += wrote
            }
        } finally {
            // Zeroes only the merged copy and leaves the caller's array as it was.
            if (whole !== bytes) whole.fill(0)
        }
    }

    fun finish(cancelled: () -> Boolean): Boolean {
        // A leftover odd byte means the stream ended mid-sample, so playback is torn down and
        // reported as unfinished.
        if (pendingByte != null || stopped) {
            stop()
            return false
        }
        if (bytesWritten == 0) {
            stop()
            return false
        }
        val active = track ?: return false
        // Waits at most 50 seconds for playback to drain.
        val deadline = SystemClock.elapsedRealtime() + 50_000L
        return try {
            while (!stopped && !cancelled() && SystemClock.elapsedRealtime() < deadline) {
                // playbackHeadPosition is read as an unsigned 32-bit frame count, with one 2-byte
                // frame per sample, so 48,000 written bytes are done at head 24,000.
                val played = active.playbackHeadPosition.toLong() and 0xffff_ffffL
                if (played >= bytesWritten / 2L) {
                    stop()
                    // Returns true only if the release inside stop completed without throwing.
                    return localAudioReleased
                }
                Thread.sleep(10)
            }
            stop()
            false
        } catch (_: Exception) {
            stop()
            false
        }
    }

    @Synchronized
    fun stop() {
        stopped = true
        pendingByte = null
        // Only the first stop releases the track; later calls just set the flags. Failures in
        // pause, flush and stop are ignored, but a failing release leaves succeeded false.
        release.attempt {
            track?.let {
                runCatching { it.pause() }
                runCatching { it.flush() }
                runCatching { it.stop() }
                it.release()
            }
            track = null
        }
    }

    fun playedMillis(): Int = runCatching {
        // Clamps the head to the frames actually written, then converts frames to milliseconds, so
        // 12,000 frames give 500.
        val played = minOf(
            track?.playbackHeadPosition?.toLong()?.and(0xffff_ffffL) ?: 0L,
            (bytesWritten / 2).toLong(),
        )
        (played * 1000 / SAMPLE_RATE).toInt()
    }.getOrDefault(0)

    private companion object {
        const val SAMPLE_RATE = 24_000
        // 2,400 frames × 2 bytes = 4,800 bytes, which sets a 100 ms floor for the buffer size.
        const val FRAME_BYTES = SAMPLE_RATE / 10 * 2
    }
}
