/*
 * Serves a fixed 300,000-byte payload from an in-process HttpServer that honours an open-ended
 * Range header and cuts its first response short at 120,000 bytes. The tests check that
 * LocalModelDownloader reports a partial failure, then resumes with a Range request and verifies
 * the SHA-256. They also check that a checksum mismatch deletes both the model file and its .part
 * file.
 */
package online.telderia.floravivo.offline

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The offline model download against a tiny local file server that honours Range requests. */
class LocalModelDownloaderTest {
    // java.util.Random: Kotlin's would probe android.os.Build outside Robolectric and break later tests.
    private val payload = ByteArray(300_000).also(java.util.Random(7)::nextBytes)
    private val ranges = mutableListOf<String?>()
    private var cutAt = 120_000 // the first response stops here, as a dropped connection would
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/model.litertlm") { ex ->
            val range = ex.requestHeaders.getFirst("Range")
            ranges += range
            // Only the "bytes=N-" form is parsed, and a missing header means from 0. For example
            // "bytes=120000-" gives from = 120000 and a 206 with Content-Range "bytes
            // 120000-299999/300000".
            val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            if (from > 0) ex.responseHeaders.add("Content-Range", "bytes $from-${payload.size - 1}/${payload.size}")
            ex.sendResponseHeaders(if (from > 0) 206 else 200, (payload.size - from).toLong())
            // The cut applies only when it falls strictly inside the range being sent. It is then
            // cleared, so only the first response stops early.
            val end = if (cutAt in (from + 1) until payload.size) cutAt else payload.size
            cutAt = -1
            // The body is shorter than the declared length; runCatching lets the exchange close
            // even if the write throws.
            runCatching { ex.responseBody.write(payload, from, end - from) }
            ex.close()
        }
        start()
    }
    private val dir = Files.createTempDirectory("offline-brain").toFile()

    @After fun tearDown() {
        server.stop(0)
        dir.deleteRecursively()
    }

    private fun downloader(sha: String = sha256(payload)) = LocalModelDownloader(
        dir,
        LocalModelSpec("Test model", "model.litertlm", "http://127.0.0.1:${server.address.port}/model.litertlm",
            payload.size.toLong(), sha),
        freeBytes = { 10L shl 30 },
    )

    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    @Test fun downloadResumesAndIsVerified() {
        val dl = downloader()
        val first = dl.download() as ModelState.Failed
        assertEquals(120_000L, first.partialBytes)
        assertFalse(dl.isReady())

        assertEquals(ModelState.Ready(payload.size.toLong()), dl.download())
        // The first request had no Range header, and the second resumed exactly at the 120,000
        // bytes kept.
        assertEquals(listOf(null, "bytes=120000-"), ranges)
        assertTrue(dl.modelFile.readBytes().contentEquals(payload))
        assertTrue(dl.isReady())
        // A changed file is no longer ready until verified again.
        dl.modelFile.appendBytes(byteArrayOf(1))
        assertFalse(dl.isReady())
    }

    @Test fun checksumMismatchThrowsTheFileAway() {
        cutAt = -1
        val dl = downloader(sha = "0".repeat(64))
        val result = dl.download() as ModelState.Failed
        assertTrue(result.message.startsWith("The file did not match its checksum"))
        assertEquals(0L, result.partialBytes)
        assertFalse(dl.modelFile.exists())
        assertFalse(java.io.File(dir, "model.litertlm.part").exists())
    }
}
