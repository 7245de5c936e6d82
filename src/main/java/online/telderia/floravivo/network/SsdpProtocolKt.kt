/*
 * Runs one SSDP search of at most 4 seconds on the elapsed clock: it sends the query, polls io for
 * replies, and keeps parsed responders from accepted sources, keyed by address and USN.
 * linkUnchanged is checked before each wait, after each reply and once at the end, and any change
 * ends the result as NETWORK_CHANGED.
 */
@file:JvmName("SsdpProtocolKt")

package online.telderia.floravivo.network

import java.io.IOException

@Throws(IOException::class)
internal fun runSsdpSearch(
    io: SsdpIo,
    snapshot: NetworkSnapshot,
    cancellation: SsdpCancellation,
    elapsed: () -> Long,
    wall: () -> Long,
    linkUnchanged: () -> Boolean,
): SsdpDiscoveryResult {
    val start = elapsed()
    val responders = LinkedHashMap<String, SsdpResponder>()
    var sends = 0; var events = 0; var truncated = false; var state = SsdpState.COMPLETE
    while (!cancellation.cancelled) {
        val elapsedNow = elapsed() - start
        // A clock that reads earlier than start also ends the search.
        if (elapsedNow !in 0L..<4_000L) break
        if (!linkUnchanged()) { state = SsdpState.NETWORK_CHANGED; break }
        // A second query is sent once 1.2 s have passed without the loop ending.
        if (sends == 0 || (sends == 1 && elapsedNow >= 1_200L)) { io.sendQuery(); sends += 1 }
        // Each wait is at most 250 ms, or less near the end: at 3,900 ms elapsed it is 100 ms. A
        // null event just loops back.
        val event = io.receive(minOf(250L, 4_000L - elapsedNow).toInt()) ?: continue
        // Every received datagram counts toward MAX_EVENTS, even one that is later rejected.
        events += 1
        if (cancellation.cancelled || (elapsed() - start) !in 0L..<4_000L) break
        if (!linkUnchanged()) { state = SsdpState.NETWORK_CHANGED; break }
        if (SsdpProtocol.acceptsSource(event.source, snapshot)) {
            val responder = SsdpProtocol.parse(event.bytes, event.length, event.source, wall())
            if (responder != null) {
                val key = responder.address + '\u0000' + responder.usn
                // The first reply for a key wins, and later duplicates are dropped.
                if (!responders.containsKey(key)) responders[key] = responder
            }
        }
        if (events >= SsdpProtocol.MAX_EVENTS || responders.size >= SsdpProtocol.MAX_RESPONDERS) {
            truncated = true
            break
        }
    }
    if (!cancellation.cancelled && state == SsdpState.COMPLETE && !linkUnchanged()) state = SsdpState.NETWORK_CHANGED
    return SsdpDiscoveryResult(state, responders.values.toList(), truncated)
}
