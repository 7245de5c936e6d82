package online.telderia.floravivo

import online.telderia.floravivo.byok.ChatCompletionsClient
import online.telderia.floravivo.byok.CloudProvider

/** The [directBrain] forward used by a BYOK provider key test. */
internal suspend fun FloraViewModel.testProviderKey(
    provider: CloudProvider,
    key: String,
    model: String
): ChatCompletionsClient.Result =
    directBrain.testKey(provider, key, model)
