/*
 * Pairs a network read state with optional Wi-Fi quality, which is absent by default.
 */
package online.telderia.floravivo.network

data class WifiObservation(val state: NetworkReadState, val quality: WifiQuality? = null)
