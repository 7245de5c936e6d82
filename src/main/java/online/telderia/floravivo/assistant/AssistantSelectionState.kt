/*
 * Holds one snapshot of the assistant checks and turns it into text for the user. Each nullable
 * flag is null when its check could not be made. Both the combined selection and the selection
 * description let a true voice-service flag take priority over the assist-activity flag.
 */
package online.telderia.floravivo.assistant

data class AssistantSelectionState(
    val selectedVoiceService: Boolean?,
    val assistantRoleAvailable: Boolean?,
    val assistantRoleHeld: Boolean?,
    val selectedAssistActivity: Boolean?,
    val voiceServiceSupported: Boolean,
) {
    /**
     * True if either path is selected, and false only when both are known to be false, so a null
     * voice flag with a false activity flag gives null.
     */
    val selectedAssistant: Boolean?
        get() = when {
            selectedVoiceService == true || selectedAssistActivity == true -> true
            selectedVoiceService == false && selectedAssistActivity == false -> false
            else -> null
        }

    fun selectionDescription(): String = when {
        selectedVoiceService == true -> "Flora is selected as the voice assistant."
        selectedAssistActivity == true -> "Flora is selected as the assistant shortcut. Open Flora and tap Talk to speak."
        selectedAssistant == false -> "Flora is not selected as the assistant."
        else -> "Android's assistant selection could not be verified."
    }

    fun supportDescription(): String = if (voiceServiceSupported) {
        "Android 12 or newer supports Flora's assistant session. Selection alone does not request a microphone turn; speech-provider settings remain Android's responsibility."
    } else {
        "On Android 8–11 the assistant shortcut only opens Flora; tap Talk yourself. Android may choose or reset its speech provider when you change assistants. Flora does not change that setting or provide a default speech recognizer."
    }
}
