package online.telderia.floravivo.byok

import online.telderia.floravivo.Edition

/**
 * The cloud providers a direct brain can call, each with its OpenAI-style chat endpoint and the
 * shape of its keys. The subscription provider (ChatGPT sign-in) has its own client; the custom
 * provider's address is the user's own server from [BrainConfigStore].
 */
enum class CloudProvider(
    val id: String,
    val label: String,
    val endpoint: String,
    val defaultModel: String,
    val keyPrefix: String = "",
    val minKeyLength: Int = 20,
    val needsKey: Boolean = true,
    val subscription: Boolean = false,
    val custom: Boolean = false,
    /** Body fields (JSON) that turn the provider's thinking off, when it has such a switch. */
    val thinkingOff: String? = null,
    val keyUrl: String = "",
    val keyHint: String = "",
    val untested: Boolean = false,
) {
    CHATGPT("chatgpt", "ChatGPT", ChatGptClient.ENDPOINT, "gpt-5", needsKey = false, subscription = true,
        keyHint = "Sign in with your ChatGPT account."),
    OPENAI("openai", "OpenAI", "https://api.openai.com/v1/chat/completions", "gpt-4o-mini", keyPrefix = "sk-",
        keyUrl = "https://platform.openai.com/api-keys", keyHint = "Starts with sk-"),
    OPENROUTER("openrouter", "OpenRouter", "https://openrouter.ai/api/v1/chat/completions",
        BrainConfigStore.DEFAULT_CHAT_MODEL, keyPrefix = "sk-or-",
        thinkingOff = """{"reasoning":{"enabled":false}}""",
        keyUrl = "https://openrouter.ai/keys", keyHint = "Starts with sk-or-"),
    DEEPSEEK("deepseek", "DeepSeek", "https://api.deepseek.com/chat/completions", "deepseek-chat", keyPrefix = "sk-",
        thinkingOff = """{"thinking":{"type":"disabled"}}""",
        keyUrl = "https://platform.deepseek.com/api_keys", keyHint = "Starts with sk-"),
    ANTHROPIC("anthropic", "Anthropic", "https://api.anthropic.com/v1/chat/completions", "claude-haiku-4-5",
        keyPrefix = "sk-ant-", keyUrl = "https://console.anthropic.com/settings/keys",
        keyHint = "Starts with sk-ant-", untested = true),
    CUSTOM("custom", "Your own server", "", "", minKeyLength = 0, needsKey = false, custom = true,
        keyHint = "Any OpenAI-compatible server: its address, and a key if it needs one.");

    /** The model list URL: beside the chat endpoint, or beside the custom server's [customBase]. */
    fun modelsUrl(customBase: String? = null): String =
        (if (custom) BrainConfigStore.chatUrl(customBase) else endpoint)
            .removeSuffix("/chat/completions") + "/models"

    companion object {
        val ORDER: List<CloudProvider> = entries.toList()

        /** The providers this edition offers; the subscription and custom server are Advanced. */
        val OFFERED: List<CloudProvider>
            get() = ORDER.filter { Edition.current.chatGptAndCustomOffered || !(it.subscription || it.custom) }

        fun fromId(id: String?): CloudProvider? = entries.firstOrNull { it.id == id }
    }
}
