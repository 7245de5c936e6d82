/*
 * Reads HTTP response bodies either as whole text or line by line, and throws TooLarge once a line
 * or the whole read would pass a byte cap.
 */
package online.telderia.floravivo.byok

import java.io.IOException

import okhttp3.ResponseBody

import okio.BufferedSource

internal object BoundedRead {
    const val TOO_LARGE = "response too large"

    class TooLarge : IOException(TOO_LARGE)

    fun text(body: ResponseBody, limit: Long): String {
        /**
         * Rejects the body by its declared length, or by being able to buffer limit+1 bytes,
         * before reading it.
         */
        if (body.contentLength() > limit || body.source().request(limit + 1)) throw TooLarge()
        return body.string()
    }

    class Lines(private val source: BufferedSource, private val maxLineBytes: Long, private val maxTotalBytes: Long) {
        var total: Long = 0
            private set

        fun next(): String? {
            val remaining = maxTotalBytes - total
            if (remaining <= 0) {
                if (source.exhausted()) return null
                throw TooLarge()
            }
            // The +1 lets a line exactly at the cap, or exactly at the remaining budget, be told
            // apart from an oversized one.
            val lineWindow = minOf(maxLineBytes + 1, remaining + 1)
            val newline = source.indexOf('\n'.code.toByte(), 0, lineWindow)
            val length = if (newline >= 0) newline else source.buffer.size
            val consumed = length + if (newline >= 0) 1 else 0
            if (length > maxLineBytes || consumed > remaining) throw TooLarge()
            // A final line without a newline is still returned, and an empty tail means end of
            // input.
            if (newline < 0 && length == 0L) return null
            val line = source.readUtf8(length).removeSuffix("\r")
            if (newline >= 0) source.skip(1)
            total += consumed
            return line
        }
    }
}
