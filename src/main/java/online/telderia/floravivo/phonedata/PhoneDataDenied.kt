package online.telderia.floravivo.phonedata

/**
 * Defines an exception type with no message, cause or extra data.
 */
class PhoneDataDenied : Exception()
