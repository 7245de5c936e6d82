/*
 * Two values scoping an endpoint: the local link or the internet.
 */
package online.telderia.floravivo.network

enum class EndpointScope {
    LOCAL_LINK,
    INTERNET,
}
