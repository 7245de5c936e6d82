/*
 * Lifecycle seam for the model engine: LocalLlmBrain calls initialize before creating
 * conversations and calls close to free the engine.
 */
package online.telderia.floravivo.offline

import com.google.ai.edge.litertlm.Conversation
import com.google.ai.edge.litertlm.ConversationConfig

interface LlmEngine {
    fun initialize()
    fun close()
    fun createConversation(config: ConversationConfig): Conversation
}
