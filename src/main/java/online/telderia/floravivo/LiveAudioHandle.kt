/*
 * Closable live audio resource whose release flags default to true.
 */
package online.telderia.floravivo

internal interface LiveAudioHandle {
    fun close(): Boolean
    val localAudioReleased get() = true
    val localDecoderReleased get() = true
}
