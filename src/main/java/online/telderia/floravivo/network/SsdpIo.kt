/*
 * Socket operations a search drives; receive returns null on timeout.
 */
package online.telderia.floravivo.network

import java.io.Closeable

internal interface SsdpIo : Closeable {
    fun sendQuery()
    fun receive(timeoutMillis: Int): SsdpPacket?
}
