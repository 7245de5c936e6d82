package online.telderia.floravivo.byok

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import online.telderia.floravivo.StopListeningIntent
import org.json.JSONArray
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer

/**
 * One native GPT-Live voice session: a WebSocket to the Live endpoint with the user's OpenAI key,
 * the microphone (16 kHz, resampled to the Live rate and paced), a speaker with a play-head clock,
 * and a local Stop decoder. Inbound events pass [GptLiveProtocol.parse] and [GptLiveState] before
 * anything reaches the callbacks. Delegated tasks are never run here: the app reviews them.
 */
internal class NativeGptLiveSession(
    app: Context,
    private val apiKeyProvider: () -> String,
    private val stopClassifier: Model,
    private val sourceLanguageName: String,
    private val liveTimelyCorrections: Boolean,
    private val callbacks: Callbacks,
    http: OkHttpClient = OkHttpClient(),
) {
    /** All callbacks run on the main thread; localStop and ended also arrive after close. */
    interface Callbacks {
        fun ready(aec: Boolean)
        fun caption(speaker: GptLiveProtocol.Speaker, eventId: String, delta: String, startMs: Double, endMs: Double)
        fun speaking(actualActive: Boolean)
        fun delegation(id: String, offsetMs: Double)
        fun usage(seconds: Double?, finalConfirmed: Boolean)
        fun localStop()
        fun ended(reason: String)
    }

    private val owned = RealtimeOwnedHttp(http) {
        connectTimeout(8, TimeUnit.SECONDS).readTimeout(0, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false).followRedirects(false).followSslRedirects(false)
    }
    private val main = Handler(Looper.getMainLooper())
    val am = app.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val lifecycle = Any()
    private val teardown = RealtimeTeardown()
    private val cleanup = GptLiveLocalCleanup()
    private val state = GptLiveState()
    private val stages = GptLiveInputStages()
    private val stopDecoder = RealtimeOwnedResource(
        create = { Recognizer(stopClassifier, 16000f, JSONArray(StopListeningIntent.controlPhrases).toString()) },
        release = Recognizer::close,
    )
    private val queue = LinkedBlockingQueue<ByteArray>()
    private var queuedBytes = 0
    private var socket: WebSocket? = null
    @Volatile private var recorder: AudioRecord? = null
    @Volatile private var track: AudioTrack? = null
    private var aec: AcousticEchoCanceler? = null
    private var micThread: Thread? = null
    private var playThread: Thread? = null
    @Volatile private var localAudioStopped = false
    private val audioLease = RealtimeAudioLease(
        object : RealtimeAudioLease.Port<AudioFocusRequest> {
            override fun getMode() = am.mode
            override fun setMode(value: Int) { am.mode = value }
            override fun getSpeaker() = am.isSpeakerphoneOn
            override fun setSpeaker(value: Boolean) { am.isSpeakerphoneOn = value }
            // Communication-device routing needs API 31; older devices use the speakerphone.
            override fun getCommunicationRoute() =
                if (Build.VERSION.SDK_INT >= 31) CommunicationRoute(this@NativeGptLiveSession) else null
            override fun requestFocus(request: AudioFocusRequest) =
                am.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            override fun abandonFocus(request: AudioFocusRequest) { am.abandonAudioFocusRequest(request) }
        },
        communicationMode = AudioManager.MODE_IN_COMMUNICATION,
        active = { active },
    )

    val active: Boolean get() = !teardown.closed
    val localAudioReleased get() = cleanup.audioReleased
    val localDecoderReleased get() = cleanup.decoderReleased

    fun start() {
        if (audioQuarantined) {
            end("Live audio cleanup was not confirmed. Restart Flora before using audio again.")
            return
        }
        val key = runCatching { apiKeyProvider().trim() }.getOrDefault("")
        if (key.isBlank() || !CredentialHeader.valid(key)) {
            end("GPT-Live needs a valid OpenAI API key under Brain.")
            return
        }
        synchronized(lifecycle) {
            if (!active || socket != null) return
            main.postDelayed({ if (active && !localAudioStopped && state.phase != GptLiveState.Phase.RUNNING) end("GPT-Live could not connect in time.") }, 10_000)
            main.postDelayed({ if (active) stop() }, GptLiveProtocol.HORIZON_MS)
            socket = owned.client.newWebSocket(
                Request.Builder().url(GptLiveProtocol.URL).header("Authorization", "Bearer $key").build(),
                object : WebSocketListener() {
                    override fun onOpen(ws: WebSocket, response: Response) {
                        if (!active) { ws.cancel(); return }
                        synchronized(lifecycle) { state.opened() }
                        send(GptLiveProtocol.start(sourceLanguageName, liveTimelyCorrections))
                    }
                    override fun onMessage(ws: WebSocket, text: String) {
                        if (!active) return
                        try {
                            val event = synchronized(lifecycle) {
                                state.consume(GptLiveProtocol.parse(text), System.currentTimeMillis() / 1000.0)
                            }
                            event?.let(::handle)
                        } catch (_: Exception) {
                            end("GPT-Live received an event it could not accept. No other provider was tried.")
                        }
                    }
                    override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                        end(when (response?.code) {
                            401, 402, 403, 429 -> "OpenAI rejected GPT-Live access or credits. Check your API account."
                            else -> "GPT-Live connection failed. Tap Talk to try again."
                        })
                    }
                    override fun onClosed(ws: WebSocket, code: Int, reason: String) { end("GPT-Live connection closed.") }
                },
            )
        }
    }

    private fun handle(event: GptLiveState.Event) {
        when (event) {
            GptLiveState.Event.Started -> startAudio()
            is GptLiveState.Event.Audio -> synchronized(lifecycle) {
                if (localAudioStopped || queuedBytes + event.pcm.size > GptLiveProtocol.RATE * 2 * 30) {
                    event.pcm.fill(0)
                    if (!localAudioStopped) end("GPT-Live audio exceeded its playback limit.")
                } else {
                    queuedBytes += event.pcm.size
                    queue.offer(event.pcm)
                }
            }
            is GptLiveState.Event.Caption -> event.fragment.let { f ->
                notify { callbacks.caption(f.speaker, f.eventId, f.delta, f.startMs, f.endMs) }
            }
            is GptLiveState.Event.Usage -> notify { callbacks.usage(event.seconds, false) }
            is GptLiveState.Event.Delegation -> notify { callbacks.delegation(event.id, event.offsetMs) }
            // The provider's final usage is reported before the end, after everything is released.
            is GptLiveState.Event.Closed -> if (close()) main.post {
                callbacks.usage(event.seconds, true)
                ended("GPT-Live ended.")
            }
            GptLiveState.Event.Notice -> Unit
        }
    }

    /** Tells the model, once, that delegated task [id] waits for the user's review on the phone. */
    fun requireTaskReview(id: String) {
        val now = SystemClock.elapsedRealtime()
        val notice = synchronized(lifecycle) { state.taskReview(id, now) } ?: return
        if (!send(notice)) return
        val wait = synchronized(lifecycle) { state.appendDelay(now) } ?: return
        main.postDelayed({
            val expired = synchronized(lifecycle) { state.appendExpired(SystemClock.elapsedRealtime()) }
            if (active && expired) end("GPT-Live did not confirm the task review.")
        }, wait + 1)
    }

    /** Asks the provider to close, so its final usage arrives; local audio stops at once. */
    fun stop() {
        if (!active) return
        val running = synchronized(lifecycle) {
            val was = state.phase == GptLiveState.Phase.RUNNING
            state.closing()
            was
        }
        stopLocalAudio()
        if (!running || !send(GptLiveProtocol.close())) {
            end("GPT-Live stopped.")
            return
        }
        main.postDelayed({ if (active) end("GPT-Live stopped before its final usage arrived.") }, GptLiveProtocol.CLOSE_DRAIN_MS)
    }

    private fun notify(block: () -> Unit) {
        main.post { if (active) block() }
    }

    private fun send(event: JSONObject): Boolean {
        val current = socket ?: return false
        if (active && current.queueSize() <= GptLiveProtocol.MAX_QUEUE_BYTES && current.send(event.toString())) return true
        end("GPT-Live network is too slow; the session stopped.")
        return false
    }

    private fun startAudio() {
        try {
            val enabled = synchronized(lifecycle) {
                if (!active) return
                val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setOnAudioFocusChangeListener { change ->
                        if (change < 0 && active) { audioLease.cancel(); end("GPT-Live stopped because another app took audio focus.") }
                    }.build()
                check(audioLease.acquire(request) && audioLease.usable)
                val minimum = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                require(minimum > 0)
                val created = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 16000,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(minimum, 6400))
                recorder = created
                check(created.state == AudioRecord.STATE_INITIALIZED)
                if (AcousticEchoCanceler.isAvailable()) {
                    realtimeCreatePublished(lifecycle, { AcousticEchoCanceler.create(created.audioSessionId) },
                        { aec = it }, { it?.setEnabled(true) })
                }
                created.startRecording()
                check(created.recordingState == AudioRecord.RECORDSTATE_RECORDING)
                micThread = Thread({ micLoop() }, "flora-gpt-live-input").also { it.start() }
                playThread = Thread({ playLoop() }, "flora-gpt-live-output").also { it.start() }
                aec?.enabled == true
            }
            notify { callbacks.ready(enabled) }
        } catch (_: Exception) {
            end("GPT-Live could not open the microphone or speaker. Check microphone permission.")
        }
    }

    private fun micLoop() {
        val pcm = ShortArray(320)
        val resampler = RealtimePcmResampler()
        val pacer = GptLiveInputPacer()
        try {
            while (active && !localAudioStopped) {
                val source = recorder ?: break
                val count = stages.at(GptLiveInputStage.MICROPHONE_READ) { source.read(pcm, 0, pcm.size) }
                if (count <= 0) break
                val heard = stages.at(GptLiveInputStage.LOCAL_DECODER) {
                    stopDecoder.use { d -> if (d.acceptWaveForm(pcm, count)) true to d.result else false to d.partialResult }
                } ?: break
                val stop = stages.at(GptLiveInputStage.DECODER_RESULT) {
                    val text = JSONObject(heard.second).optString(if (heard.first) "text" else "partial")
                    if (heard.first) StopListeningIntent.matches(text) else StopListeningIntent.matchesPartial(text)
                }
                if (stop) {
                    stages.at(GptLiveInputStage.LOCAL_STOP) { stop(); main.post { callbacks.localStop() } }
                    break
                }
                val encoded = stages.at(GptLiveInputStage.RESAMPLER) { resampler.accept(pcm, count) }
                try {
                    stages.at(GptLiveInputStage.PACING) {
                        val wait = pacer.delay(System.nanoTime())
                        if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
                    }
                    if (encoded.isNotEmpty()) stages.at(GptLiveInputStage.SOCKET_SEND) {
                        check(send(GptLiveProtocol.input(encoded)))
                        pacer.sent(System.nanoTime(), count)
                    }
                } finally {
                    encoded.fill(0)
                    pcm.fill(0)
                }
            }
        } catch (_: InterruptedException) {
        } catch (_: Exception) {
            if (active && !localAudioStopped) end(stages.failureReason)
        } finally {
            pcm.fill(0)
            resampler.clear()
            runCatching { stopDecoder.close() }
        }
    }

    private fun playLoop() {
        val clock = GptLivePlaybackClock()
        var speaking = false
        try {
            while (active && !localAudioStopped) {
                val pcm = queue.poll(50, TimeUnit.MILLISECONDS)
                val out = track ?: AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setAudioFormat(AudioFormat.Builder().setSampleRate(GptLiveProtocol.RATE)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(GptLiveProtocol.MAX_AUDIO_BYTES)
                    .build().also { track = it; it.play() }
                if (pcm != null) {
                    try {
                        synchronized(lifecycle) { queuedBytes = (queuedBytes - pcm.size).coerceAtLeast(0) }
                        val wrote = out.write(pcm, 0, pcm.size)
                        check(wrote == pcm.size)
                        clock.written(pcm, 0, wrote)
                    } finally {
                        pcm.fill(0)
                    }
                }
                val head = out.playbackHeadPosition.toLong() and 0xffff_ffffL
                val now = clock.actual(head, out.playState == AudioTrack.PLAYSTATE_PLAYING, SystemClock.elapsedRealtime())
                if (now != speaking) {
                    speaking = now
                    notify { callbacks.speaking(now) }
                }
            }
        } catch (_: InterruptedException) {
        } catch (_: Exception) {
            if (active && !localAudioStopped) end("GPT-Live speaker playback failed.")
        }
    }

    /** Stops and releases microphone, speaker, echo canceller and the audio lease. */
    private fun stopLocalAudio() {
        synchronized(lifecycle) {
            localAudioStopped = true
            cleanup.audio { recorder?.let { runCatching { it.stop() }; it.release() }; recorder = null }
            cleanup.audio { track?.let { runCatching { it.stop() }; it.release() }; track = null }
            cleanup.audio { aec?.release(); aec = null }
            while (true) (queue.poll() ?: break).fill(0)
            queuedBytes = 0
            cleanup.audio { check(audioLease.close().isEmpty() && !audioLease.restorationFailed) }
        }
        micThread?.interrupt(); playThread?.interrupt()
    }

    private fun end(reason: String) {
        if (Thread.holdsLock(lifecycle)) {
            main.post { end(reason) }
        } else if (close()) {
            main.post { ended(reason) }
        }
    }

    private fun ended(reason: String) = callbacks.ended(
        if (localAudioReleased && localDecoderReleased) reason
        else "Live audio cleanup was not confirmed. Restart Flora before using audio again.",
    )

    /** Releases everything once; true only for the call that did it. */
    fun close(): Boolean = teardown.close {
        try {
            synchronized(lifecycle) {
                main.removeCallbacksAndMessages(null)
                state.lost()
                runCatching { socket?.cancel() }
                socket = null
            }
            stopLocalAudio()
        } finally {
            cleanup.decoder { stopDecoder.close(); check(!stopDecoder.releaseFailed) }
            cleanup.complete()
            recordCleanupOutcome(localAudioReleased, localDecoderReleased)
            owned.release()
        }
    }

    companion object {
        private val quarantine = GptLiveCleanupQuarantine()

        /** True after any live session failed to prove its audio (or decoder) released. */
        val audioQuarantined: Boolean get() = quarantine.audioQuarantined
        val decoderQuarantined: Boolean get() = quarantine.decoderQuarantined

        fun recordCleanupOutcome(localAudioReleased: Boolean, localDecoderReleased: Boolean) =
            quarantine.record(localAudioReleased, localDecoderReleased)
    }
}
