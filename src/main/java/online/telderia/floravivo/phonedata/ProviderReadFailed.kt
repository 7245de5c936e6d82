package online.telderia.floravivo.phonedata

/**
 * Defines an exception type carrying only a caller-supplied message.
 */
class ProviderReadFailed(message: String) : Exception(message)
