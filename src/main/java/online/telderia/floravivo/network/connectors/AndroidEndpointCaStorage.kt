/*
 * Stores byte blobs per key as AtomicFile-backed files in the app's no-backup directory. Each
 * public read, write and remove takes EndpointCaLocks.withKey for that key and then calls a
 * private locked method. Reads and writes both cap content at CONNECTOR_MAX_BYTES.
 */
package online.telderia.floravivo.network.connectors

import android.content.Context
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

internal class AndroidEndpointCaStorage(context: Context) : EndpointCaStorage {
    private val directory = File(context.noBackupFilesDir, "connector-cas-v1")

    private fun file(key: String): AtomicFile {
        // Only 64 lowercase hex characters pass, so a key can never contain a separator or a dot;
        // any other key throws IllegalArgumentException.
        require(key.matches(Regex("[a-f0-9]{64}")))
        return AtomicFile(File(directory, "$key.json"))
    }

    override fun read(key: String): ByteArray? = EndpointCaLocks.withKey(key) { readLocked(key) }

    private fun readLocked(key: String): ByteArray? {
        val file = file(key)
        // AtomicFile may still hold the data only in its backup copy.
        if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) return null
        return file.openRead().use { input ->
            ByteArrayOutputStream().also { buffer ->
                val data = ByteArray(4096)
                // At most one byte past the cap is read: with 131072 bytes buffered, the next read
                // asks for 1 byte, so an oversized file fails the check below instead of loading
                // in full.
                while (buffer.size() <= CONNECTOR_MAX_BYTES) {
                    val read = input.read(data, 0, minOf(data.size, CONNECTOR_MAX_BYTES + 1 - buffer.size()))
                    if (read < 0) break
                    buffer.write(data, 0, read)
                }
                require(buffer.size() <= CONNECTOR_MAX_BYTES)
            }.toByteArray()
        }
    }

    override fun write(key: String, bytes: ByteArray) =
        EndpointCaLocks.withKey(key) { writeLocked(key, bytes) }

    private fun writeLocked(key: String, bytes: ByteArray) {
        require(bytes.size <= CONNECTOR_MAX_BYTES)
        // The directory is created on the first write, and check throws if it neither exists nor
        // can be made.
        check(directory.isDirectory || directory.mkdirs())
        val file = file(key)
        var output: FileOutputStream? = null
        try {
            output = file.startWrite()
            output.write(bytes)
            file.finishWrite(output)
        } catch (e: Exception) {
            // Only a stream that startWrite opened is passed to failWrite, which drops the partial
            // new file; the exception is then rethrown to the caller.
            output?.let(file::failWrite)
            throw e
        }
    }

    override fun remove(key: String) = EndpointCaLocks.withKey(key) { file(key).delete() }
}
