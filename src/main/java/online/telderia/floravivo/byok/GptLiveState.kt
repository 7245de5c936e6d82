/*
 * Tracks one Live session's lifecycle and turns each incoming provider JSON event into a typed
 * Event, or null when the event is ignored or repeated. The caller must call opened before any
 * event can pass, because session.started is only accepted in STARTING or CLOSING. closing, lost
 * and session.closed all clear the per-session buffers. taskReview builds outgoing review appends
 * and records a deadline for each one; appendDelay and appendExpired let the caller schedule and
 * detect timeouts, and acknowledgements or errors remove entries. Any failed check throws
 * IllegalArgumentException from require.
 */
package online.telderia.floravivo.byok

import org.json.JSONObject

/** Pure acceptance state for Live events. */
internal class GptLiveState {
  /**
   * opened moves NEW to STARTING, and session.started moves STARTING to RUNNING. closing moves any
   * phase except ENDED to CLOSING. lost or session.closed end the session.
   */
  enum class Phase { NEW, STARTING, RUNNING, CLOSING, ENDED }
  data class Fragment(
    val speaker: GptLiveProtocol.Speaker,
    val eventId: String,
    val delta: String,
    val startMs: Double,
    val endMs: Double,
  )

  sealed class Event {
    data class Audio(val pcm: ByteArray) : Event()
    data class Caption(val fragment: Fragment) : Event()
    data class Usage(val seconds: Double) : Event()
    data class Delegation(val id: String, val offsetMs: Double) : Event()
    object Started : Event()
    object Notice : Event()
    data class Closed(val reason: String, val seconds: Double) : Event()
  }
  var phase = Phase.NEW
    private set
  var usageSeconds: Double? = null
    private set
  private var sessionId: String? = null
  private var receivedStarted = false
  /**
   * Linked maps keep arrival order, so timeline lists fragments in the order they were received;
   * chars is the total delta length across them.
   */
  private val fragments = linkedMapOf<String, Fragment>()
  private var chars = 0
  private val delegations = linkedMapOf<String, Double>()
  private val reviewed = linkedSetOf<String>()
  /**
   * Maps each outgoing append event id to the time in milliseconds by which an acknowledgement is
   * expected.
   */
  private val pendingAppends = linkedMapOf<String, Long>()
  private var appendSerial = 0L

  fun opened() { check(phase == Phase.NEW); phase = Phase.STARTING }
  /**
   * sessionId and receivedStarted are kept here, so a late session.started is still checked
   * against the duplicate rule and a late session.closed against the session id.
   */
  fun closing() { if (phase != Phase.ENDED) phase = Phase.CLOSING; fragments.clear(); delegations.clear(); reviewed.clear(); pendingAppends.clear(); chars = 0 }
  fun lost() {
    phase = Phase.ENDED
    sessionId = null
    fragments.clear()
    delegations.clear()
    reviewed.clear()
    pendingAppends.clear()
    chars = 0
  }
  fun timeline(speaker: GptLiveProtocol.Speaker) = fragments.values.filter { it.speaker == speaker }

  /** Returns a one-time review notice for a delegated Live task, or null when
   * none may be sent (not running, unknown or already reviewed, or too many pending).
   */
  fun taskReview(id: String, nowMs: Long): JSONObject? {
    // Caps outstanding appends at 16, and each delegation id gets at most one review.
    if (phase != Phase.RUNNING || !delegations.containsKey(id) ||
      reviewed.contains(id) || pendingAppends.size >= 16) return null
    appendSerial += 1
    val eventId = "flora_review_$appendSerial"
    reviewed += id
    // Example: nowMs 5000 gives a deadline of 15000; appendDelay(12000) then returns 3000.
    pendingAppends[eventId] = nowMs + 10_000L
    return JSONObject()
      .put("type", "session.thinking.append")
      .put("event_id", eventId)
      .put("delegation_id", id)
      .put(
        "content",
        "No device operation has started. The user must review and submit the task on this phone.",
      )
  }

  /**
   * Returns null when nothing is pending, and 0 for an entry already past its deadline.
   */
  fun appendDelay(nowMs: Long): Long? = pendingAppends.values.minOrNull()?.let { (it - nowMs).coerceAtLeast(0) }
  fun appendExpired(nowMs: Long): Boolean = pendingAppends.values.any { it <= nowMs }

  /** Validates before sequence-dependent state mutation. Receiving started more
   * than once, or outside the STARTING or CLOSING state, is immediately fatal.
   */
  fun consume(e: JSONObject, nowSeconds: Double): Event? {
    if (phase == Phase.ENDED) return null
    val type = GptLiveProtocol.string(e, "type", 96)
    // While closing, any other event type is dropped unvalidated with a null result.
    if (phase == Phase.CLOSING && type !in setOf(
        "session.started", "session.closed", "session.usage.updated", "error")) return null
    if (type == "session.started") {
      // A second started event, or one arriving in NEW or RUNNING, fails here.
      require(!receivedStarted && phase in setOf(Phase.STARTING, Phase.CLOSING))
      sessionId = GptLiveProtocol.validateSession(e.getJSONObject("session"), nowSeconds, false)
      GptLiveProtocol.string(e, "event_id", 160)
      receivedStarted = true
      // A started event that arrives after closing leaves the phase at CLOSING.
      if (phase != Phase.CLOSING) phase = Phase.RUNNING
      return Event.Started
    }
    if (type == "error") {
      // The id is read from the nested error object first, then the top level. The matching append
      // is cleared, and the error is then always thrown to the caller.
      val eventId = e.getJSONObject("error").optString(
        "client_event_id", e.optString("client_event_id", ""))
      pendingAppends.remove(eventId)
      throw IllegalArgumentException("provider rejected event")
    }
    if (type == "session.closed") {
      require(phase != Phase.NEW)
      val id = GptLiveProtocol.validateSession(e.getJSONObject("session"), nowSeconds, true)
      // The closing session id must equal the started one, unless no started event was ever
      // received.
      require(sessionId == null || sessionId == id)
      val reason = GptLiveProtocol.string(e, "reason", 64)
      require(reason in setOf("close_requested", "expired", "content", "remote_hangup", "connection_lost"))
      GptLiveProtocol.string(e, "event_id", 160)
      val usage = e.getJSONObject("usage")
      val seconds = GptLiveProtocol.number(usage, "seconds", 86400.0)
      usageSeconds = seconds
      phase = Phase.ENDED
      fragments.clear(); delegations.clear(); reviewed.clear(); pendingAppends.clear(); chars = 0
      return Event.Closed(reason, seconds)
    }
    // Past this point only usage updates are allowed during CLOSING; every other event needs
    // RUNNING.
    require(phase == Phase.RUNNING || (phase == Phase.CLOSING && type == "session.usage.updated"))
    return when (type) {
      "session.usage.updated" -> {
        GptLiveProtocol.string(e, "event_id", 160)
        val d = GptLiveProtocol.number(e.getJSONObject("usage"), "seconds", 86400.0)
        usageSeconds = d; Event.Usage(d)
      }
      "session.input_audio.muted", "session.input_audio.unmuted", "info" -> Event.Notice
      "session.thinking.appended" -> {
        GptLiveProtocol.string(e, "event_id", 160)
        val start = GptLiveProtocol.number(e, "start_ms", 3_600_000.0)
        require(GptLiveProtocol.number(e, "end_ms", 3_600_000.0) >= start)
        // The provider acknowledged one of our review appends.
        pendingAppends.remove(e.optString("client_event_id", ""))
        Event.Notice
      }
      "session.output_audio.delta" -> Event.Audio(
        GptLiveProtocol.audio(GptLiveProtocol.string(e, "delta", 64_000)))
      "session.input_transcript.delta", "session.output_transcript.delta" -> {
        val eventId = GptLiveProtocol.string(e, "event_id", 160)
        // The safe cast rejects a non-string delta instead of converting it.
        val delta = e.get("delta") as? String ?: throw IllegalArgumentException("fragment string")
        require(delta.length <= 4096)
        val start = GptLiveProtocol.number(e, "start_ms", 3_600_000.0)
        val end = GptLiveProtocol.number(e, "end_ms", 3_600_000.0)
        require(end >= start)
        val fragment = Fragment(
          if (type == "session.input_transcript.delta") GptLiveProtocol.Speaker.USER else GptLiveProtocol.Speaker.ASSISTANT,
          eventId, delta, start, end)
        val existing = fragments[eventId]
        // A repeated event id must carry an identical fragment; it returns null, so chars is not
        // counted twice.
        if (existing != null) { require(existing == fragment); null }
        else {
          // Example: with chars at 65,000, a 600-character delta reaches 65,600, which exceeds
          // 65,536 and is rejected.
          require(fragments.size < 4096 && chars + delta.length <= 65_536)
          fragments[eventId] = fragment; chars += delta.length; Event.Caption(fragment)
        }
      }
      "session.delegation.created" -> {
        GptLiveProtocol.string(e, "event_id", 160)
        val d = e.getJSONObject("delegation")
        require(d.get("type") == "delegation" && d.get("target") == "client" && !d.has("response_id"))
        val id = GptLiveProtocol.string(d, "id", 160)
        val offsetMs = GptLiveProtocol.number(e, "offset_ms", 3_600_000.0)
        val prior = delegations[id]
        // A replayed delegation must match the first one exactly and yields no new event.
        if (prior != null) { require(prior == offsetMs); null }
        else { require(delegations.size < 128); delegations[id] = offsetMs; Event.Delegation(id, offsetMs) }
      }
      else -> throw IllegalArgumentException("unsupported Live event")
    }
  }
}
