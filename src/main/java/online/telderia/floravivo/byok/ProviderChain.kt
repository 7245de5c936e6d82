package online.telderia.floravivo.byok

/**
 * Walks the provider chain in preference order and stops at the FIRST provider that returns a
 * successful reply — so a provider that fails does not defeat the backup.
 *
 * It is generic over the attempt. Every failure is retained so a user whose whole chain failed can
 * see WHY, rather than a single overwritten message.
 */
object ProviderChain {
  /**
   * provider is non-null only for an Ok result. errors always lists earlier failures in chain
   * order.
   */
  data class Outcome(
      val result: ChatCompletionsClient.Result,
      val provider: CloudProvider?,
      val errors: List<String>,
  )

  fun run(
      providers: List<CloudProvider>,
      request: ProviderRequest? = null,
      attempt: (CloudProvider) -> ChatCompletionsClient.Result,
  ): Outcome {
    // No configured provider is "no key", NOT an unknown failure. The chain simply has nothing to run.
    if (providers.isEmpty()) return Outcome(ChatCompletionsClient.Result.Err("no key"), null, emptyList())

    val errors = mutableListOf<String>()
    for (provider in providers) {
      // Respect the persistent terminal context before starting HTTP.
      request?.terminalError()?.let { return Outcome(ChatCompletionsClient.Result.Err(it), null, errors) }
      val result =
          try {
            attempt(provider)
          } catch (e: Exception) {
            // A provider that THROWS is a failed provider, not a failed send: the throw must leave the
            // chain able to reach the backup. The message is the EXCEPTION TYPE.
            ChatCompletionsClient.Result.Err(e.javaClass.simpleName.ifBlank { "error" })
          }
      // A terminal context reached during the attempt wins over its result.
      request?.terminalError()?.let { return Outcome(ChatCompletionsClient.Result.Err(it), null, errors) }
      if (result is ChatCompletionsClient.Result.Ok) {
        // A later success still carries the earlier providers' failures in errors.
        return Outcome(result, provider, errors)
      }
      // An `Err` RESULT still falls through to the next provider, so it is recorded like a throw.
      errors += "${provider.id}: ${(result as ChatCompletionsClient.Result.Err).message}"
    }
    /**
     * When every provider fails, the message is all entries joined, e.g. "a: HTTP 401; b:
     * SocketTimeoutException".
     */
    return Outcome(ChatCompletionsClient.Result.Err(errors.joinToString("; ")), null, errors)
  }
}
