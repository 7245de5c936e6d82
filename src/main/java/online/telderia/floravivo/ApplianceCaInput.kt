/*
 * Abstracts a certificate source that opens as a stream and can be cancelled.
 */
package online.telderia.floravivo

import java.io.InputStream

internal interface ApplianceCaInput {
    fun open(): InputStream

    fun cancel()
}
