package online.telderia.floravivo.offline

import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Conversation
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig

private class LiteRtEngine(private val engine: Engine) : LlmEngine {
    override fun initialize() = engine.initialize()
    override fun close() = engine.close()
    override fun createConversation(config: ConversationConfig): Conversation =
        engine.createConversation(config)
}

/**
 * This only builds the engine; callers must still call initialize().
 */
private fun openLiteRtEngine(modelPath: String, backend: String, cachePath: String): LlmEngine {
    // Any value other than exactly "gpu", including "GPU", selects CPU.
    val tier = if (backend == "gpu") Backend.GPU() else Backend.CPU()
    // The arguments are positional and must follow EngineConfig's constructor order.
    return LiteRtEngine(Engine(EngineConfig(modelPath, tier, null, null, 2048, null, cachePath)))
}
