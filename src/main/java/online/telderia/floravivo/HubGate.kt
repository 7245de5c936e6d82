/*
 * Says whether hub features are open, which needs an edition that allows them and a paired device.
 * A probe result is cached for FRESH_MS. invalidate, which swapping the probe also calls, bumps a
 * version and clears the cache. Probes run outside the lock, and a result is kept only if the
 * version did not change meanwhile, with up to MAX_PROBES attempts.
 */
package online.telderia.floravivo

import android.content.Context

object HubGate {

    private const val FRESH_MS = 5_000L
    private const val MAX_PROBES = 3

    private class Reading(val at: Long, val paired: Boolean)

    @Volatile private var reading: Reading? = null

    @Volatile private var version = 0L

    @Volatile private var probe: (Context) -> Boolean = { ctx ->
        PairingStore(ctx).snapshot().isPaired
    }

    internal var pairedProbe: (Context) -> Boolean
        get() = probe
        set(value) {
            probe = value
            invalidate()
        }

    /**
     * Runs after each probe and before the version check.
     */
    @Volatile internal var afterProbe: () -> Unit = {}

    internal fun invalidate() = synchronized(this) {
        version++
        reading = null
    }

    fun open(context: Context): Boolean = open(Edition.current, context)

    internal fun open(edition: Edition, context: Context): Boolean {
        if (!edition.hubFeatures) return false
        val now = Clocks.elapsed()
        reading?.let { r ->
            if (now - r.at in 0..FRESH_MS) return r.paired
        }
        repeat(MAX_PROBES) {
            val observedAt = version
            // A probe that throws counts as not paired.
            val paired = runCatching { probe(context.applicationContext) }.getOrDefault(false)
            afterProbe()
            // Only keep the result if no invalidation happened while probing; otherwise retry.
            synchronized(this) {
                if (version == observedAt) {
                    // The stamp is the call's start time, so a slow probe shortens the cache's
                    // freshness.
                    reading = Reading(now, paired)
                    return allows(edition, paired)
                }
            }
        }
        // If every attempt is invalidated mid-probe, the gate stays closed and nothing is cached.
        return false
    }

    internal fun allows(edition: Edition, paired: Boolean): Boolean =
        edition.hubFeatures && paired
}
