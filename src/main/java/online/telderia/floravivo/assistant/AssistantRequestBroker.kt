/*
 * Hands out random 64-hex-character tokens, each redeeming its stored request once within 30
 * seconds. Issuing first drops expired entries, then evicts the oldest by insertion order, so at
 * most eight stay pending. Both methods synchronize on the shared map.
 */
package online.telderia.floravivo.assistant

import java.security.SecureRandom
import java.util.LinkedHashMap

class AssistantRequestBroker(
    private val monotonicMillis: () -> Long = { System.nanoTime() / 1_000_000L },
    private val tokenFactory: () -> String = {
        val raw = ByteArray(32).also { SecureRandom().nextBytes(it) }
        raw.joinToString("") { "%02x".format(it) }
    },
) {
    companion object {
        const val LIFETIME_MILLIS = 30_000L
        private const val MAX_PENDING = 8
    }

    private data class Pending(val issuedAt: Long, val request: AssistantRequest)
    private val pending = LinkedHashMap<String, Pending>()

    @Synchronized
    fun issue(request: AssistantRequest): String {
        val now = monotonicMillis()
        pending.entries.removeAll { now - it.value.issuedAt !in 0 until LIFETIME_MILLIS }
        while (pending.size >= MAX_PENDING) pending.remove(pending.keys.first())
        val token = tokenFactory()
        /**
         * A malformed or colliding token throws IllegalStateException rather than overwriting an
         * entry.
         */
        check(token.matches(Regex("[a-f0-9]{64}")) && token !in pending)
        pending[token] = Pending(now, request)
        return token
    }

    @Synchronized
    fun consume(token: String?): AssistantRequest? {
        if (token == null || !token.matches(Regex("[a-f0-9]{64}"))) return null
        // The entry is removed before the age check, so even an expired token is spent.
        val entry = pending.remove(token) ?: return null
        val elapsed = monotonicMillis() - entry.issuedAt
        return entry.request.takeIf { elapsed in 0 until LIFETIME_MILLIS }
    }
}
