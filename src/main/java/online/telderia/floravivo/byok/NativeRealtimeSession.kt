/*
 * Runs one live voice conversation over a WebSocket. start() opens the socket with the user's key
 * and sends a configuration event, and the first session.updated event starts the microphone and
 * playback threads. The mic thread checks 16 kHz PCM for a spoken Stop with a local recognizer,
 * resamples it and appends it to the provider's input buffer. Provider events pass through
 * event(), which tracks turns through the gate and deadlines and queues reply audio as
 * epoch-stamped Packets for the play thread. State shared by socket, audio and main threads is
 * guarded by the lifecycle lock, and end() funnels failures into close(), which reports through
 * Callbacks.ended.
 */
package online.telderia.floravivo.byok

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import online.telderia.floravivo.Edition
import online.telderia.floravivo.StopListeningIntent
import online.telderia.floravivo.audio.StreamingPcmPlayer
import org.json.JSONArray
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer

/**
 * Owns one WebSocket, one microphone and one speaker for a native OpenAI
 * Realtime voice conversation, plus a local decoder that listens for Stop.
 */
internal class NativeRealtimeSession(
    context: Context,
    private val key: () -> String,
    private val model: Model,
    private val language: String,
    private val callbacks: Callbacks,
    http: OkHttpClient = OkHttpClient(),
) {
    /**
     * Each callback runs on the main looper. Most are posted through notify and run only while the
     * session is active. localStop and ended are posted directly after close, so they run even
     * though the session is already inactive.
     */
    interface Callbacks {
        fun ready(aec: Boolean)
        fun output(text: String, complete: Boolean)
        fun interrupted()
        fun localStop()
        fun ended(reason: String)
        fun input(text: String)
    }

    /**
     * epoch is gate.epoch() when the packet was queued, and the play thread drops packets from an
     * older turn. audio carries one decoded reply chunk. end is queued on a completed
     * response.done and makes the play thread finish playback.
     */
    private data class Packet(
        val epoch: Long,
        val audio: ByteArray? = null,
        val end: Boolean = false,
    )

    /** Bounded connect, no read timeout for the long-lived socket, no retries or redirects. */
    private val owned = RealtimeOwnedHttp(http) {
        connectTimeout(8, TimeUnit.SECONDS).readTimeout(0, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .followRedirects(false).followSslRedirects(false)
    }
    /**
     * Watchdog timers, deadline timers and every notify post go through this handler. close()
     * clears all of its pending messages at once, which also cancels those timers.
     */
    private val main = Handler(Looper.getMainLooper())
    private val am = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * teardown.closed feeds active, and the Boolean from teardown.close decides whether end()
     * posts Callbacks.ended.
     */
    private val teardown = RealtimeTeardown()
    /**
     * Records whether each audio and decoder release step succeeded. localAudioReleased and
     * localDecoderReleased read it, and end() uses them to pick its message.
     */
    private val cleanup = GptLiveLocalCleanup()
    private val gate = RealtimeTurnGate()
    /**
     * The single lock guarding the socket, recorder, player, queue accounting, response fields and
     * gate transitions. end() never closes while this lock is held.
     */
    private val lifecycle = Any()
    /**
     * Timers run on the main handler and stop firing once teardown is closed. timedOut goes
     * through endClaimed, which defers to the main looper if the caller holds the lifecycle or
     * gate lock.
     */
    private val deadlines = RealtimeTurnDeadline(
        lifecycle = lifecycle,
        gate = gate,
        schedule = { runnable, delay -> main.postDelayed(runnable, delay) },
        unschedule = { main.removeCallbacks(it) },
        open = { !teardown.closed },
        timedOut = { phase ->
            endClaimed(
                when (phase) {
                    // TRANSCRIPTION is armed on input_audio_buffer.committed and cleared when the
                    // transcript is routed. RESPONSE_ACK is armed in respond and cleared on
                    // response.created. GENERATION is armed on response.created and cleared on
                    // response.done.
                    RealtimeTurnDeadline.Phase.TRANSCRIPTION ->
                        "Live voice could not transcribe that turn in time. Tap Talk to retry."
                    RealtimeTurnDeadline.Phase.RESPONSE_ACK ->
                        "Live voice reply could not start in time. Tap Talk to retry."
                    RealtimeTurnDeadline.Phase.GENERATION ->
                        "Live voice reply took too long."
                },
            )
        },
    )
    private var socket: WebSocket? = null
    /**
     * The recognizer runs at 16000 Hz with a grammar limited to the Stop control phrases, passed
     * as a JSON array string. create refuses to build one once the session is inactive, and
     * micLoop stops when use yields null.
     */
    private val controlDecoder = RealtimeOwnedResource(
        create = {
            check(active)
            Recognizer(
                model,
                16000f,
                JSONArray(StopListeningIntent.controlPhrases).toString(),
            )
        },
        release = Recognizer::close,
    )
    /**
     * Holds at most 512 packets. The socket thread uses offer, so a full queue ends the session
     * instead of blocking reads.
     */
    private val queue = LinkedBlockingQueue<Packet>(512)
    /**
     * The mic thread reads this without the lock, and close nulls it so micLoop exits.
     */
    @Volatile private var recorder: AudioRecord? = null
    private var aec: AcousticEchoCanceler? = null
    @Volatile private var player: StreamingPcmPlayer? = null
    private var playThread: Thread? = null
    private var micThread: Thread? = null
    @Volatile private var started = false
    /**
     * The reply currently generating or playing. interrupt cancels it only while
     * responseGenerating is true.
     */
    private var responseId: String? = null
    /**
     * True from response.created until response.done, so a reply that has finished generating and
     * is still playing is not cancelled.
     */
    private var responseGenerating = false
    /**
     * Set only while callbacks.input runs on the main thread. respond() returns early whenever it
     * is null, so it only works from inside that callback.
     */
    private var routingInputEpoch: Long? = null
    /**
     * outputItem and outputIndex pin a reply to one item and one content part. A delta for any
     * other part ends the session.
     */
    private var outputItem: String? = null
    private var outputIndex = 0
    /**
     * outputBytes counts all audio in the current reply, while queuedBytes counts audio queued but
     * not yet taken by the play thread. Both are capped at 2,160,000 bytes.
     */
    private var outputBytes = 0
    private var queuedBytes = 0
    private var transcript = ""
    /**
     * Issues event ids for response.cancel, so provider errors that echo those ids can be ignored.
     */
    private val cancels = RealtimeCancelLedger()

    /** Audio focus, mode, speakerphone and communication route for the session. */
    private val audioLease = RealtimeAudioLease(
        object : RealtimeAudioLease.Port<AudioFocusRequest> {
            // Mode and speakerphone are proxied straight to AudioManager so the lease can read and
            // set them.
            override fun getMode() = am.mode
            override fun setMode(value: Int) { am.mode = value }
            override fun getSpeaker() = am.isSpeakerphoneOn
            override fun setSpeaker(value: Boolean) { am.isSpeakerphoneOn = value }
            // Communication device routing is offered only from API 31, where AudioManager has the
            // communication device calls. Below that, the lease gets null.
            override fun getCommunicationRoute() = if (Build.VERSION.SDK_INT >= 31) {
                object : RealtimeCommunicationRoute.Port {
                    /**
                     * select compares devices by this triple, so an available sink matches only if
                     * its id, external flag and speaker flag all equal the requested device.
                     */
                    private fun metadata(device: AudioDeviceInfo) = RealtimeCommunicationRoute.Device(
                        id = device.id,
                        external = device.type in listOf(
                            AudioDeviceInfo.TYPE_WIRED_HEADSET,
                            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                            AudioDeviceInfo.TYPE_USB_DEVICE,
                            AudioDeviceInfo.TYPE_USB_ACCESSORY,
                            AudioDeviceInfo.TYPE_USB_HEADSET,
                            AudioDeviceInfo.TYPE_HEARING_AID,
                            AudioDeviceInfo.TYPE_BLE_HEADSET,
                            AudioDeviceInfo.TYPE_BLE_SPEAKER,
                        ),
                        speaker = device.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
                    )
                    override fun current() = am.communicationDevice?.let(::metadata)
                    override fun available() = am.availableCommunicationDevices
                        .filter(AudioDeviceInfo::isSink).map(::metadata)
                    override fun select(device: RealtimeCommunicationRoute.Device): Boolean {
                        val match = am.availableCommunicationDevices
                            .firstOrNull { it.isSink && metadata(it) == device }
                        // A missing match gives null, which counts as false, as does a refusal
                        // from setCommunicationDevice.
                        return match?.let(am::setCommunicationDevice) == true
                    }
                    override fun clear() = am.clearCommunicationDevice()
                }
            } else {
                null
            }
            // Only AUDIOFOCUS_REQUEST_GRANTED counts. A delayed or failed request is treated as
            // refused.
            override fun requestFocus(request: AudioFocusRequest): Boolean =
                am.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            override fun abandonFocus(request: AudioFocusRequest) {
                am.abandonAudioFocusRequest(request)
            }
        },
        communicationMode = AudioManager.MODE_IN_COMMUNICATION,
        active = { active },
    )

    /** True until the session closes or a turn deadline claims termination. */
    val active: Boolean
        get() = !teardown.closed && !deadlines.terminationClaimed
    /**
     * Both flags report what the last close() confirmed. end() swaps its reason for a restart
     * message unless both are true.
     */
    val localAudioReleased get() = cleanup.audioReleased
    val localDecoderReleased get() = cleanup.decoderReleased

    /** Connects with the user's OpenAI API key; audio starts once the session is configured. */
    fun start() {
        // A process-wide flag on NativeGptLiveSession blocks new audio. close() reports each
        // cleanup outcome to NativeGptLiveSession.recordCleanupOutcome.
        if (NativeGptLiveSession.audioQuarantined) {
            end("Live audio cleanup was not confirmed. Restart Flora before using audio again.")
            return
        }
        if (!active) return
        // A key supplier that throws is treated like a blank key.
        val trimmed = runCatching { key().trim() }.getOrDefault("")
        if (trimmed.isBlank()) {
            end("Add your OpenAI API key under Brain. ChatGPT sign-in and OpenRouter do not supply Realtime access.")
            return
        }
        // Reject keys that cannot be sent as a header value.
        if (!CredentialHeader.valid(trimmed)) {
            end("Your OpenAI API key has a character a key cannot contain. Paste it again under Brain.")
            return
        }
        synchronized(lifecycle) {
            // Under the lock, a non-null socket means start already ran, so a second call does
            // nothing.
            if (!active || socket != null) return
            // The connect watchdog fires after 10,000 ms unless session.updated has set started.
            // close() removes it along with all other main-handler messages.
            main.postDelayed({
                if (!started && active) {
                    end("Live voice could not connect in time.")
                }
            }, 10_000)
            // The hard session limit is 10 × 60,000 = 600,000 ms after start, whatever the turn
            // state.
            main.postDelayed({
                if (active) {
                    end("Live voice reached its 10-minute session limit. Tap Talk to reconnect.")
                }
            }, 10 * 60_000L)
            // newWebSocket returns at once. The listener methods below run on OkHttp threads, and
            // event() runs on the thread delivering messages.
            val createdSocket = owned.client.newWebSocket(
                Request.Builder()
                    .url("wss://api.openai.com/v1/realtime?model=gpt-realtime-2.1")
                    .header("Authorization", "Bearer $trimmed")
                    .build(),
                object : WebSocketListener() {
                    override fun onOpen(ws: WebSocket, response: Response) {
                        // Close may race the HTTP upgrade; never publish or send inactive state.
                        if (!active) {
                            ws.cancel()
                            return
                        }
                        // The configuration event is the first thing sent. The provider's
                        // session.updated reply is what starts audio.
                        ws.send(RealtimeProtocol.configure(language).toString())
                    }
                    override fun onMessage(ws: WebSocket, text: String) {
                        if (!active) return
                        try {
                            // Oversized text, unparsable JSON and any exception thrown inside
                            // event(), such as a missing required field or a failed require, all
                            // end the session here.
                            require(text.length <= RealtimeProtocol.MAX_EVENT_CHARS)
                            event(JSONObject(text))
                        } catch (_: Exception) {
                            end("Live voice received invalid or oversized audio. No other provider was tried.")
                        }
                    }
                    override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                        end(
                            when (response?.code) {
                                // These status codes map to an account or credit message. Any
                                // other failure, including one with no response, gets the generic
                                // retry message.
                                401, 402, 403, 429 ->
                                    "OpenAI rejected live voice access or credits. Check your API account."
                                else -> "Live voice connection failed. Tap Talk to try again."
                            },
                        )
                    }
                    override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                        end("Live voice connection closed.")
                    }
                },
            )
            // active can turn false while newWebSocket runs, through a deadline claim or the
            // teardown flag. In that case the new socket is cancelled here rather than left open.
            socket = createdSocket
            if (!active) {
                createdSocket.cancel()
                socket = null
            }
        }
    }

    /** Posts a callback that runs only if this session is still active. */
    private fun notify(block: () -> Unit) {
        // active is checked when the block runs on the main thread, not when it is posted.
        main.post { if (active) block() }
    }

    /** Sends one provider event; a full or refused socket queue ends the session. */
    private fun send(event: JSONObject): Boolean {
        if (!active) return false
        val currentSocket = socket ?: return false
        // queueSize is the number of bytes OkHttp has accepted but not yet sent. Above 96,000, or
        // when send returns false, the session ends instead of buffering further.
        if (currentSocket.queueSize() <= 96_000L &&
            currentSocket.send(event.toString())
        ) return true
        end("Live voice network is too slow; the session stopped.")
        return false
    }

    /**
     * The turn comes from routingInputEpoch and is sent as metadata.turn, which response.created
     * reads back to tie the reply to this turn. A local answer is cut to 1,000 characters and
     * JSON-quoted into the instructions.
     */
    fun respond(exactLocalAnswer: String? = null) {
        if (!started || !active) return
        val input = routingInputEpoch ?: return
        val metadata = JSONObject().put("turn", input.toString())
        val response = JSONObject().put("metadata", metadata)
        if (exactLocalAnswer != null) {
            response.put(
                "instructions",
                "Say only this locally calculated answer, without adding anything: " +
                    JSONObject.quote(exactLocalAnswer.take(1_000)),
            )
        }
        synchronized(lifecycle) {
            gate.forEpoch(input) {
                if (!active) return@forEpoch
                // arm returning null means no deadline could be set, and nothing is sent. If the
                // send fails, the ticket is cleared so the RESPONSE_ACK timer cannot fire.
                val ticket = deadlines.arm(
                    input,
                    RealtimeTurnDeadline.Phase.RESPONSE_ACK,
                    input.toString(),
                ) ?: return@forEpoch
                if (!send(JSONObject().put("type", "response.create").put("response", response))) {
                    deadlines.clear(ticket)
                }
            }
        }
    }

    /** Debug-only fixed prompt through the real item/response contract. */
    fun neutralPromptForTest() {
        // Runs only with debug hooks on and after the session is configured.
        if (!Edition.debugHooksOn || !started || !active) return
        val text = "Reply in one short sentence about the sky."
        val item = JSONObject()
            .put("type", "conversation.item.create")
            .put("item", JSONObject()
                .put("type", "message")
                .put("role", "user")
                .put("content", JSONArray().put(JSONObject()
                    .put("type", "input_text")
                    .put("text", text))))
        // Mimics a committed user turn: it starts a new speech epoch, interrupts any reply,
        // registers the fixture item id as committed and sends the text item. It yields the item
        // id with its epoch, or returns if the send failed.
        val fixture = synchronized(lifecycle) {
            val input = gate.speechStarted()
            var sent = false
            gate.forEpoch(input) {
                interrupt()
                val itemId = "neutral_fixture_$input"
                gate.committed(itemId)
                sent = send(item)
            }
            if (!sent) return
            "neutral_fixture_$input" to input
        }
        notify {
            // This mirrors the transcription-completed path. It routes only if the epoch is
            // unchanged and the gate consumes the item, so respond() sees the fixture's turn.
            if (gate.epoch() != fixture.second || !gate.consumeTranscript(fixture.first)) {
                return@notify
            }
            routingInputEpoch = fixture.second
            try {
                callbacks.input(text)
            } finally {
                // A direct handler cannot inherit another request's epoch.
                routingInputEpoch = null
            }
        }
    }

    /**
     * Runs on the socket thread. Exceptions propagate to onMessage, which ends the session.
     */
    private fun event(e: JSONObject) {
        when (e.optString("type")) {
            "session.updated" -> if (!started) { started = true; startAudio() }
            "conversation.item.input_audio_transcription.completed" -> {
                val item = e.getString("item_id")
                // Bound before UI or Flora routing.
                val text = e.getString("transcript").trim()
                // The trimmed transcript must be accepted by the gate and be 1 to 6,000 characters
                // long. Otherwise it is not routed.
                if (gate.acceptTranscript(item) && text.length in 1..6000) {
                    // The epoch is captured on receipt. The main-thread block below checks that it
                    // is still the current turn and that the item has not already been consumed.
                    val input = gate.epoch()
                    notify {
                        // Recheck the turn on the main thread before routing the transcript.
                        var current = false
                        synchronized(lifecycle) {
                            gate.forEpoch(input) {
                                if (active && gate.consumeTranscript(item)) {
                                    deadlines.clear(
                                        input,
                                        RealtimeTurnDeadline.Phase.TRANSCRIPTION,
                                        item,
                                    )
                                    current = true
                                }
                            }
                        }
                        if (!current) return@notify
                        // Setting the epoch around callbacks.input lets a respond() call inside
                        // the handler answer this turn. The finally block clears it even if the
                        // handler throws.
                        routingInputEpoch = input
                        try {
                            callbacks.input(text)
                        } finally {
                            routingInputEpoch = null
                        }
                    }
                }
            }
            "conversation.item.input_audio_transcription.failed" -> {
                val failedInput = gate.epoch()
                // claimInputFailure decides from the current epoch and item id whether this
                // failure ends the session. endClaimed then defers if a lock is held.
                if (deadlines.claimInputFailure(
                        failedInput,
                        e.optString("item_id"),
                    )
                ) {
                    endClaimed(
                        "Live voice could not transcribe that turn. Tap Talk to retry.",
                    )
                }
            }
            "input_audio_buffer.committed" -> synchronized(lifecycle) {
                // A committed buffer registers its item id with the gate and starts the
                // TRANSCRIPTION deadline keyed by that id.
                val item = e.getString("item_id")
                val input = gate.epoch()
                gate.forEpoch(input) {
                    if (!active) return@forEpoch
                    gate.committed(item)
                    deadlines.arm(
                        input,
                        RealtimeTurnDeadline.Phase.TRANSCRIPTION,
                        item,
                    )
                }
            }
            "input_audio_buffer.speech_started" -> synchronized(lifecycle) {
                if (!active) return
                // Barge-in: the gate starts a new epoch, which invalidates queued packets.
                // interrupt then stops playback and cancels or truncates the reply, and the UI is
                // told.
                gate.speechStarted()
                interrupt()
                notify { callbacks.interrupted() }
            }
            "response.created" -> {
                // Ownership and idempotence are checked before barge-in state.
                val response = e.getJSONObject("response")
                val metadata = response.optJSONObject("metadata")
                // A response without numeric turn metadata gets -1L, which is then checked by
                // gate.responseStarted.
                val turn = metadata?.optString("turn")?.toLongOrNull() ?: -1L
                val id = response.getString("id")
                if (!gate.responseStarted(id, turn)) {
                    // A response the gate rejects is cancelled with a ledger event id, so the
                    // provider's possible error is ignored.
                    cancelResponse(id)
                    return
                }
                // publish runs under the lock only if the session is active, the turn is current
                // and the gate still accepts the id. It swaps the RESPONSE_ACK deadline for
                // GENERATION and resets the per-reply state. If publishing is refused, or the
                // session goes inactive afterwards, the response is cancelled.
                if (!realtimePublishIfCurrent(
                        lock = lifecycle,
                        current = { active && gate.epoch() == turn && gate.acceptsResponse(id) },
                        publish = {
                            deadlines.clear(
                                turn,
                                RealtimeTurnDeadline.Phase.RESPONSE_ACK,
                                turn.toString(),
                            )
                            responseId = id
                            responseGenerating = true
                            outputBytes = 0
                            transcript = ""
                            outputItem = null
                            deadlines.arm(turn, RealtimeTurnDeadline.Phase.GENERATION, id)
                        },
                    ) && active
                ) {
                    cancelResponse(id)
                    return
                }
            }
            "response.output_audio.delta" -> if (gate.acceptsResponse(e.getString("response_id"))) {
                // Decoding happens before taking the lock. Rejected chunks are zero-filled before
                // they are dropped.
                val data = RealtimeProtocol.audio(e.getString("delta"))
                synchronized(lifecycle) {
                    if (!gate.acceptsResponse(e.getString("response_id")) || !active) {
                        data.fill(0)
                        return
                    }
                    val item = e.getString("item_id")
                    val index = e.getInt("content_index")
                    // The first delta pins the item and content index. A delta for a different
                    // part ends the session.
                    if (outputItem != null && (outputItem != item || outputIndex != index)) {
                        data.fill(0)
                        end("Live voice received an unsupported multi-part audio reply.")
                        return
                    }
                    // Item ids must be 1 to 128 characters and the content index 0 to 16. A
                    // violation throws into onMessage's handler.
                    require(item.length in 1..128 && index in 0..16)
                    outputItem = item
                    outputIndex = index
                    outputBytes += data.size
                    // A chunk ends the session if the reply's total would pass 2,160,000 bytes, if
                    // the unplayed backlog would, or if the 512-packet queue is full.
                    if (outputBytes > 2_160_000 ||
                        queuedBytes + data.size > 2_160_000 ||
                        !queue.offer(Packet(gate.epoch(), data))
                    ) {
                        data.fill(0)
                        end("Live voice audio exceeded its playback limit.")
                        return
                    }
                    // The play thread subtracts this again when it takes the packet.
                    queuedBytes += data.size
                }
            }
            "response.output_audio_transcript.delta" -> {
                val id = e.getString("response_id")
                // Ignore text from a cancelled response.
                if (gate.acceptsResponse(id)) {
                    synchronized(lifecycle) {
                        // The transcript is capped at 6,000 characters. Going past the cap throws,
                        // which ends the session through onMessage.
                        transcript += e.getString("delta")
                        require(transcript.length <= 6000)
                    }
                    val input = gate.epoch()
                    // A snapshot is posted, and the UI shows it only if no barge-in has changed
                    // the epoch in the meantime.
                    val partial = transcript
                    notify { if (gate.epoch() == input) callbacks.output(partial, false) }
                }
            }
            "response.done" -> synchronized(lifecycle) {
                // Keep a cancelled response from mutating the current turn.
                if (!active) return
                // Only the accepted response clears its GENERATION deadline. A status other than
                // completed, no audio bytes or a blank transcript ends the session. Otherwise an
                // end packet tells the play thread to finish.
                val id = e.getJSONObject("response").getString("id")
                if (!gate.acceptsResponse(id)) return
                val input = gate.epoch()
                deadlines.clear(
                    input,
                    RealtimeTurnDeadline.Phase.GENERATION,
                    e.getJSONObject("response").getString("id"),
                )
                responseGenerating = false
                if (e.getJSONObject("response").optString("status") != "completed") {
                    end("Live voice reply did not complete.")
                } else if (outputBytes == 0 || transcript.isBlank()) {
                    end("Live voice returned no playable reply.")
                } else if (!queue.offer(Packet(gate.epoch(), end = true))) {
                    end("Live voice playback queue is full.")
                }
            }
            "error" -> {
                // Errors caused by our own cancel events are expected and ignored.
                val eventId = e.optJSONObject("error")?.optString("event_id").orEmpty()
                // Errors that echo an event_id issued by cancelResponse are consumed and ignored.
                // Any other error ends the session.
                if (!cancels.consume(eventId)) {
                    end("OpenAI rejected a live voice event. Check API access and try again; no fallback was used.")
                }
            }
        }
    }

    /**
     * Runs once on the socket thread after session.updated. The order is audio focus lease,
     * recorder, echo canceller, recording, then both threads. A failed check throws out of the
     * lock, and end() then closes whatever was acquired.
     */
    private fun startAudio() {
        try {
            // Audio focus, microphone, echo cancellation and both audio threads
            // start under the lifecycle lock.
            val aecEnabled = synchronized(lifecycle) {
                if (!active) return
                val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build(),
                    )
                    .setOnAudioFocusChangeListener { change ->
                        if (change < 0 && active) {
                            audioLease.cancel()
                            end("Live voice stopped because another app took audio focus.")
                        }
                    }
                    .build()
                check(audioLease.acquire(request))
                check(active && audioLease.usable)
                // The recorder buffer is at least 6,400 bytes, which is 200 ms at 16,000 samples/s
                // × 2 bytes mono.
                val minimum = AudioRecord.getMinBufferSize(
                    16000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                )
                require(minimum > 0)
                recorder = AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    16000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    maxOf(minimum, 6400),
                )
                val current = recorder
                check(current?.state == AudioRecord.STATE_INITIALIZED)
                if (AcousticEchoCanceler.isAvailable()) {
                    // The canceller is attached to the recorder's audio session before recording
                    // starts. create may yield null, which initialize tolerates.
                    realtimeCreatePublished(
                        lock = lifecycle,
                        create = { AcousticEchoCanceler.create(recorder!!.audioSessionId) },
                        publish = { aec = it },
                        initialize = { it?.setEnabled(true) },
                    )
                }
                recorder!!.startRecording()
                check(recorder!!.recordingState == AudioRecord.RECORDSTATE_RECORDING)
                playThread = Thread({ playLoop() }, "flora-realtime-output")
                micThread = Thread({ micLoop() }, "flora-realtime-input")
                playThread!!.start()
                micThread!!.start()
                // This becomes the ready callback's argument: true only if a canceller exists and
                // reports itself enabled.
                aec?.enabled == true
            }
            notify { callbacks.ready(aecEnabled) }
        } catch (_: SecurityException) {
            end("Live voice could not open the microphone or speaker. Check microphone permission.")
        } catch (_: Exception) {
            end("Live voice could not open the microphone or speaker. Check microphone permission.")
        }
    }

    private fun micLoop() {
        // 320 samples is 20 ms at 16 kHz. Each read goes first to the Stop recognizer, then to the
        // resampler and the socket.
        val pcm = ShortArray(320)
        val resampler = RealtimePcmResampler()
        try {
            while (active) {
                val source = recorder ?: break
                val count = source.read(pcm, 0, pcm.size)
                // read returns 0 or a negative error code when the microphone fails. Either one
                // ends the loop, and the session too if it is still active.
                if (count <= 0) {
                    if (active) end("Live voice microphone stopped.")
                    break
                }
                // Listen locally for a spoken Stop before forwarding audio.
                val decision = controlDecoder.use { decoder ->
                    val final = decoder.acceptWaveForm(pcm, count)
                    // The recognizer's result JSON holds "text" for a finished utterance, and its
                    // partialResult JSON holds "partial". The matcher is chosen to fit.
                    final to if (final) decoder.result else decoder.partialResult
                }
                if (decision == null) break
                val (final, hypothesis) = decision
                val heard = JSONObject(hypothesis).optString(if (final) "text" else "partial")
                if (if (final) StopListeningIntent.matches(heard)
                    else StopListeningIntent.matchesPartial(heard)
                ) {
                    // close() runs first so no further audio is appended. localStop goes through
                    // main.post because notify would drop it once the session is inactive.
                    close(); main.post { callbacks.localStop() }; break
                }
                // The resampler may keep samples back and return an empty array. Nothing is sent
                // in that case.
                val encoded = resampler.accept(pcm, count)
                try {
                    if (encoded.isNotEmpty()) {
                        send(
                            JSONObject()
                                .put("type", "input_audio_buffer.append")
                                .put("audio", Base64.getEncoder().encodeToString(encoded)),
                        )
                    }
                } finally {
                    encoded.fill(0)
                    pcm.fill(0)
                }
            }
        } catch (_: Exception) {
            if (active) {
                end("Live voice microphone or local Stop recognition failed.")
            }
        } finally {
            // The decoder is closed on every exit, including a Stop match, a read failure and
            // interruption by close().
            pcm.fill(0)
            resampler.clear()
            runCatching { controlDecoder.close() }
        }
    }

    private fun playLoop() {
        try {
            while (active) {
                // take blocks until a packet arrives. close() interrupts this thread, and the
                // InterruptedException exits the loop.
                val packet = queue.take()
                // Release inbound audio on every branch, including playback failure.
                packet.audio?.let { audio ->
                    synchronized(lifecycle) {
                        queuedBytes = (queuedBytes - audio.size).coerceAtLeast(0)
                    }
                }
                try {
                    val playback = synchronized(lifecycle) {
                        // Packets from an old epoch are skipped. The player is created for the
                        // first current chunk of a reply.
                        if (packet.epoch != gate.epoch() || !active) return@synchronized null
                        player ?: StreamingPcmPlayer().also { player = it }
                    } ?: continue
                    packet.audio?.let(playback::write)
                    if (!packet.end) continue
                    // finish aborts as soon as the session closes or a barge-in changes the epoch.
                    // Its result says whether playback completed.
                    val completed = playback.finish {
                        !active || packet.epoch != gate.epoch() // Stop promptly and invalidate completion.
                    }
                    val finalText = synchronized(lifecycle) {
                        check(playback.localAudioReleased)
                        // Response state is reset only if interrupt has not already replaced the
                        // player.
                        if (player === playback) {
                            player = null; outputItem = null; responseId = null
                            gate.responseDone()
                        }
                        transcript
                    }
                    // Only a completed finish delivers the final transcript. An incomplete finish
                    // in the same active epoch ends the session.
                    if (completed) notify { if (packet.epoch == gate.epoch()) callbacks.output(finalText, true) }
                    else if (active && packet.epoch == gate.epoch()) {
                        end("Live voice speaker playback did not finish. Tap Talk to retry.")
                    }
                } catch (_: Exception) {
                    if (active && packet.epoch == gate.epoch()) {
                        end("Live voice speaker playback failed.")
                    }
                } finally {
                    packet.audio?.fill(0)
                }
            }
        } catch (_: InterruptedException) {
        }
    }

    /**
     * Under the lock, this drops pending deadlines, stops the player, zeroes queued audio, cancels
     * a still-generating reply and truncates the output item at the played position.
     */
    private fun interrupt() {
        synchronized(lifecycle) {
            deadlines.cancelPending()
            // The position is clamped to 0–45,000 ms. For example, 52,300 ms played gives 45,000,
            // and no player gives 0.
            val cutoff = player?.playedMillis()?.coerceIn(0, 45_000) ?: 0
            // Release audio before cancelling upstream work.
            player?.let {
                it.stop(); check(it.localAudioReleased)
            }
            player = null
            var stale = queue.poll()
            while (stale != null) {
                stale.audio?.fill(0)
                stale = queue.poll()
            }
            queuedBytes = 0
            responseId?.takeIf { responseGenerating }?.let(::cancelResponse)
            outputItem?.let { send(RealtimeProtocol.truncate(it, outputIndex, cutoff)) }
            responseId = null; responseGenerating = false; outputItem = null; transcript = ""
        }
    }

    private fun cancelResponse(id: String) {
        synchronized(lifecycle) {
            // The ledger id lets the error branch of event() recognise a rejection caused by this
            // cancel.
            val eventId = cancels.issue()
            val cancel = JSONObject()
                .put("type", "response.cancel")
                .put("response_id", id)
                .put(
                    "event_id",
                    eventId,
                )
            send(cancel)
        }
    }

    private fun end(reason: String) {
        // Cleanup never runs while holding the lifecycle lock.
        if (Thread.holdsLock(lifecycle)) {
            if (!active) return
            main.post { end(reason) }
        } else if (close()) {
            main.post {
                callbacks.ended(
                    if (localAudioReleased && localDecoderReleased) reason else
                        "Live audio cleanup was not confirmed. Restart Flora before using audio again.",
                )
            }
        }
    }

    private fun endClaimed(reason: String) {
        // This also checks the gate lock. While either lock is held, ending always waits for the
        // main looper.
        if (Thread.holdsLock(lifecycle) || Thread.holdsLock(gate)) {
            main.post { end(reason) }
        } else {
            end(reason)
        }
    }

    /**
     * teardown.close guards the whole sequence and supplies the result end() relies on. Gate,
     * deadlines, timers, socket, player, queue, recorder, echo canceller and lease are released in
     * that order under the lock. Each audio step runs inside cleanup.audio so its outcome is
     * recorded.
     */
    fun close(): Boolean = teardown.close {
        gate.cancel()
        try {
            synchronized(lifecycle) {
                deadlines.close()
                // This removes the connect and session-limit timers, deadline timers and any
                // pending notify posts.
                main.removeCallbacksAndMessages(null)
                runCatching { socket?.cancel() }
                socket = null
                cleanup.audio {
                    player?.let {
                        it.stop(); check(it.localAudioReleased)
                    }
                    player = null
                }
                stale@while (true) {
                    val packet = queue.poll() ?: break@stale
                    packet.audio?.fill(0)
                }
                queuedBytes = 0
                cleanup.audio {
                    recorder?.let {
                        runCatching { it.stop() }; it.release(); recorder = null
                    }
                }
                cleanup.audio {
                    aec?.release(); aec = null
                }
                cleanup.audio {
                    // The lease must report nothing left over from its close() and no failed
                    // restoration for audio cleanup to count as confirmed.
                    check(audioLease.close().isEmpty() && !audioLease.restorationFailed)
                }
            }
        } finally {
            // Keep control decoder cleanup separate from playback.
            cleanup.decoder {
                // The decoder is released in finally so it is attempted even if audio cleanup
                // threw.
                controlDecoder.close(); check(!controlDecoder.releaseFailed)
            }
            // Wake both audio threads so they observe the closed state.
            micThread?.interrupt(); playThread?.interrupt()
            // After completion, both outcomes go to NativeGptLiveSession before owned.release()
            // runs.
            cleanup.complete()
            NativeGptLiveSession.recordCleanupOutcome(localAudioReleased, localDecoderReleased)
            owned.release()
        }
    }
}
