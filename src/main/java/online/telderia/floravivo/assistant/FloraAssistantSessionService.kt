/*
 * Gives the system a new FloraAssistantSession, built on this service's context, for each session
 * request.
 */
package online.telderia.floravivo.assistant

import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.service.voice.VoiceInteractionSessionService

class FloraAssistantSessionService : VoiceInteractionSessionService() {
    override fun onNewSession(args: Bundle?): VoiceInteractionSession = FloraAssistantSession(this)
}
