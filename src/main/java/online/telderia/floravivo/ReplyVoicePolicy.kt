/*
 * Decides whether a reply may be spoken by a phone text-to-speech voice, and picks an installed,
 * non-network voice matching the locale's language. route turns the local-only and
 * online-permission flags into a Route. phoneUtteranceAllowed allows speech when online voices are
 * permitted, or otherwise only if the caller's offline selection succeeds. selectAndVerify chooses
 * a candidate, applies it through the caller's callback, then checks the voice reported as
 * selected; exceptions count as failure.
 */
package online.telderia.floravivo

import java.util.Locale

object ReplyVoicePolicy {
    data class Route(val allowCloud: Boolean, val requireOffline: Boolean) {
        fun phoneFallback(): Route = copy(allowCloud = false, requireOffline = false)
        /**
         * When online voices are disallowed, cloud is turned off and offline is required;
         * otherwise the route is unchanged.
         */
        fun forPhone(onlineVoiceAllowed: Boolean): Route =
            if (onlineVoiceAllowed) this else copy(allowCloud = false, requireOffline = true)
    }

    data class Candidate<T>(
        val voice: T,
        val name: String,
        val language: String,
        val country: String,
        val quality: Int,
        val network: Boolean,
        val installed: Boolean,
    )

    /**
     * Example: localOnly=false with onlineVoiceAllowed=false gives Route(false, true).
     */
    fun route(localOnly: Boolean, onlineVoiceAllowed: Boolean = true): Route = Route(!localOnly, localOnly)
        .forPhone(onlineVoiceAllowed)

    fun phoneUtteranceAllowed(
        onlineVoiceAllowed: Boolean,
        selectVerifiedOffline: () -> Boolean,
    ): Boolean = onlineVoiceAllowed || try {
        selectVerifiedOffline()
    } catch (e: Exception) {
        false
    }

    fun <T> usableOffline(voice: Candidate<T>?, language: String): Boolean =
        voice?.installed == true && !voice.network && voice.language == language

    fun <T> choose(voices: List<Candidate<T>>, locale: Locale, manualName: String): Candidate<T>? {
        val usable = voices.filter { usableOffline(it, locale.language) }
        if (manualName.isNotBlank()) {
            usable.firstOrNull { it.name == manualName }?.let { return it }
            // If no exact name matches, falls back to the highest-quality voice with the same
            // speaker key.
            usable.filter { VoiceNames.speakerKey(it.name) == VoiceNames.speakerKey(manualName) }
                .maxByOrNull { it.quality }?.let { return it }
        }
        // Quality ranks first; a country match only breaks ties.
        return usable.maxWithOrNull(compareBy({ it.quality }, { if (it.country == locale.country) 1 else 0 }))
    }

    fun <T> selectAndVerify(
        voices: List<Candidate<T>>,
        locale: Locale,
        manualName: String,
        setVoice: (T) -> Boolean,
        selected: () -> Candidate<T>?,
    ): Boolean = try {
        val target = choose(voices, locale, manualName) ?: return false
        if (!setVoice(target.voice)) return false
        // Success depends on the voice reported afterwards, not just on setVoice returning true.
        usableOffline(selected(), locale.language)
    } catch (e: Exception) {
        false
    }
}
