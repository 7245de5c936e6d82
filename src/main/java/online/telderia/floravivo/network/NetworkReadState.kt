/*
 * Tells whether a network read ran, or why it could not.
 */
package online.telderia.floravivo.network

enum class NetworkReadState {
    AVAILABLE,
    NO_NETWORK,
    PERMISSION_DENIED,
    UNAVAILABLE,
}
