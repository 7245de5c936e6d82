/*
 * Outcomes reported by CA fingerprinting, import, reading and removal.
 */
package online.telderia.floravivo.network.connectors

enum class EndpointCaState { NONE, AVAILABLE, INVALID_ENDPOINT, TOO_LARGE, INVALID_CERTIFICATE, NOT_A_CA, NOT_YET_VALID, EXPIRED, CONFIRMATION_REQUIRED, FINGERPRINT_MISMATCH, STORAGE_UNAVAILABLE }
