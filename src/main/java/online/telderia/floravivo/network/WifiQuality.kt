/*
 * Wi-Fi signal, frequency and link speed readings, each null when unknown.
 */
package online.telderia.floravivo.network

data class WifiQuality(val rssiDbm: Int?, val frequencyMhz: Int?, val linkSpeedMbps: Int?)
