package online.telderia.floravivo.byok

import okhttp3.Call

/**
 * The set of network calls a client currently OWNS, with a terminal seal at teardown — so a client
 * the host RELEASES stops its work instead of only forgetting it.
 *
 * [register] refuses and CANCELS under the same lock that the teardown "seal + drain" takes, so
 * there is no instant at which a call is outside this set yet still alive.
 */
class OwnedCalls {
  private val live = HashSet<Call>()
  /**
   * Only ever goes from false to true. Nothing reopens the set.
   */
  private var closed = false

  /** Takes ownership and returns `true`, OR — once closed — cancels [call] and returns `false`. */
  @Synchronized
  fun register(call: Call): Boolean {
    if (closed) {
      // Cancelled here so a call created during teardown never runs unowned.
      call.cancel()
      return false
    }
    live.add(call)
    return true
  }

  /** Drops a settled call. */
  @Synchronized
  fun release(call: Call) {
    // Removing a call that closeAll already drained is a harmless no-op.
    live.remove(call)
  }

  @get:Synchronized
  val size: Int get() = live.size

  /** Seals the set for good and cancels everything still inside it. Idempotent. */
  fun closeAll() {
    // Seal and take the snapshot in ONE critical section: [register] cannot add between the two,
    // which is what makes the cancel below complete. The cancels themselves run outside the lock.
    val drain = synchronized(this) {
      closed = true
      // A copy is taken before clearing, so the cancel loop works on a snapshot, not the live set.
      live.toList().also { live.clear() }
    }
    for (call in drain) call.cancel()
  }
}
