/*
 * Loads ElevenLabs voices with a typed key or else the stored one. It keeps a typed key only after
 * voices actually load.
 */
package online.telderia.floravivo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FloraViewModel.loadElevenVoices(
    candidate: String?, request: VoiceKeyLoadGate.Receipt, cb: (Boolean, String) -> Unit
) {
    val key = candidate?.trim()?.takeIf(String::isNotBlank) ?: brainConfig.elevenKey()
    val result = withContext(Dispatchers.IO) { elevenCatalog.voices(key) }
    // Checked after the IO call against this receipt and the key stored at that moment; when
    // refused, the function returns without calling cb.
    if (!elevenLoads.allows(request, brainConfig.elevenKey())) return
    val voices = result.getOrNull().orEmpty()
    if (voices.isEmpty()) {
        cb(false, "Could not load ElevenLabs voices. Check your key, permissions and connection.")
        return
    }
    if (candidate != null && !brainConfig.saveElevenKey(key)) {
        cb(false, "This phone could not save the key.")
        return
    }
    refreshElevenUi()
    update { it.copy(elevenVoices = voices) }
    cb(
        true,
        "${voices.size} voices loaded. Choose a voice, then select ElevenLabs. Voice playback still needs a test."
    )
}
