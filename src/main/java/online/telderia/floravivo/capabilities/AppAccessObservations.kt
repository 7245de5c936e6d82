/*
 * Holds optional access readings, one nullable flag per source; null, the default, keeps
 * unobserved apart from false.
 */
package online.telderia.floravivo.capabilities

data class AppAccessObservations(
    val picturesUserEnabled: Boolean? = null,
    val microphoneUserEnabled: Boolean? = null,
    val cameraReady: Boolean? = null,
    val microphoneReady: Boolean? = null,
    val handsConnected: Boolean? = null,
    val inboxConnected: Boolean? = null,
    val ordinarySensorsReady: Boolean? = null,
)
