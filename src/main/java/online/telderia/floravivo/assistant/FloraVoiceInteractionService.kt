/*
 * Once the service is ready, disables both assist data and screenshot capture for the sessions it
 * shows.
 */
package online.telderia.floravivo.assistant

import android.service.voice.VoiceInteractionService
import android.service.voice.VoiceInteractionSession

class FloraVoiceInteractionService : VoiceInteractionService() {
    override fun onReady() {
        super.onReady()
        setDisabledShowContext(VoiceInteractionSession.SHOW_WITH_ASSIST or VoiceInteractionSession.SHOW_WITH_SCREENSHOT)
    }
}
