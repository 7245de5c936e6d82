/*
 * Keeps a bounded, insertion-ordered set of discovered services of the allowed types, with every
 * method synchronized on the instance. add checks a service and stores or replaces it, and a key
 * gets a generation number the first time it is stored. Callers can read that number and pass it
 * back to add or remove, so a stale change is ignored. values returns the stored services, and a
 * snapshot can clear their local-link flag.
 */
package online.telderia.floravivo.network

internal class NetworkServiceBuffer(private val types: Set<String>, private val maximum: Int = 24, private val maximumEvents: Int = 96) {
    /**
     * Insertion order is kept, and replacing an existing key leaves it in place.
     */
    private val entries = LinkedHashMap<String, NetworkService>()
    /**
     * Holds a key's generation from its first stored add until remove and keeps it across updates.
     */
    private val generations = mutableMapOf<String, Long>()
    private var nextGeneration = 0L
    /**
     * Counts every add call, accepted or not, and is never reset. With the default limit, the 97th
     * call fails.
     */
    private var events = 0
    /**
     * Set when either limit is hit and never cleared here.
     */
    @Volatile var limitReached = false
        private set
    // Entries are keyed by canonical type and name, separated by a NUL character.
    @Synchronized fun add(name: String, type: String, port: Int? = null, addresses: List<String> = emptyList(), local: Boolean = false, now: Long, expectedGeneration: Long? = null): Boolean {
        if (++events > maximumEvents) { limitReached = true; return false }
        val canonical = NetworkServiceDiscovery.canonicalType(type) ?: return false
        if (canonical !in types || name.isEmpty() || name.length > 128 || name.any(Character::isISOControl)) return false
        val key = "$canonical\u0000$name"
        // An absent key has no generation, so any expected value fails.
        if (expectedGeneration != null && generations[key] != expectedGeneration) return false
        if (key !in entries && entries.size >= maximum) { limitReached = true; return false }
        // Port 0 or 65536 is rejected and 65535 is accepted. More than 16 addresses, or any
        // address that is not a literal, rejects the whole call.
        if (port != null && port !in 1..<65_536 || addresses.size > 16 || addresses.any { NetworkAddressPolicy.literal(it) == null }) return false
        if (key !in generations) generations[key] = ++nextGeneration
        // Twelve addresses that include duplicates shrink to their distinct values, then to the
        // first eight.
        entries[key] = NetworkService(networkLabel(name), canonical, port, addresses.distinct().take(8), now, local)
        return true
    }
    @Synchronized fun generation(name: String, type: String) = NetworkServiceDiscovery.canonicalType(type)?.let { generations["$it\u0000$name"] }
    @Synchronized fun remove(name: String, type: String, expectedGeneration: Long? = null) {
        val canonical = NetworkServiceDiscovery.canonicalType(type) ?: return
        val key = "$canonical\u0000$name"
        // Without an expected generation, the entry is dropped regardless of its generation.
        if (expectedGeneration == null || generations[key] == expectedGeneration) { entries.remove(key); generations.remove(key) }
    }
    /**
     * With a snapshot, the local-link flag stays set only if it was already set, a port and
     * addresses exist, and every address parses and passes the snapshot policy.
     */
    @Synchronized fun values(snapshot: online.telderia.floravivo.network.NetworkSnapshot? = null) = entries.values.map { service ->
        snapshot?.let { current ->
            service.copy(localLinkConfirmed = service.localLinkConfirmed && NetworkAddressPolicy.localTransportPermitted(current) && service.port != null && service.addresses.isNotEmpty() && service.addresses.all { value -> NetworkEndpoint.parse(value, service.port)?.let { endpoint -> NetworkAddressPolicy.literal(value)?.let { address -> NetworkAddressPolicy.permitted(address, endpoint, current) } == true } == true })
        } ?: service
    }
}
