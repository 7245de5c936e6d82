/*
 * Downloads one model file described by a spec into a directory, resumes a partial ".part" file
 * with an HTTP Range request, and accepts the result only after its SHA-256 matches the spec. Work
 * flows through download, fetch, copyWithProgress and verifyDownloaded, or through verifyExisting
 * and verifyExistingFile for a file already on disk. Every step publishes a ModelState to a
 * StateFlow. The running flag lets only one of download, verifyExisting or delete run at a time.
 * The cancelled flag and the active connection let cancel() stop reading or hashing from another
 * thread.
 */
package online.telderia.floravivo.offline

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Скачивает модель по spec и проверяет её sha256.
 *
 * Проверка sha256 — самое дорогое здесь (чтение всего файла с диска). Поэтому
 * после успешной проверки запоминается «отпечаток» файла — длина и время
 * изменения. Последующие вызовы isReady() сверяют только этот отпечаток.
 * Как только файл изменился, запоминание сбрасывается.
 */
class LocalModelDownloader(
    private val dir: File,
    val spec: LocalModelSpec = LocalModelSpec.GEMMA_4_E2B,
    private val freeBytes: () -> Long = { dir.usableSpace },
    private val clockMs: () -> Long = { System.nanoTime() / 1_000_000 },
    private val readForVerification: (File) -> InputStream = { file: File -> file.inputStream() },
) {
    // Как файл выглядел в последний раз, когда его sha256 совпал. isReady()
    // сверяет файл с ним, без пересчёта.
    @Volatile private var verifiedStamp: FileStamp? = null


    // Length plus last-modified time. Equality with the stored value stands in for "unchanged
    // since hashed".
    private data class FileStamp(val length: Long, val modified: Long)

    val modelFile: File get() = File(dir, spec.fileName)
    private val partFile: File get() = File(dir, spec.fileName + ".part")

    // verifiedStamp is declared earlier, so it is still null here. A complete model already on
    // disk therefore starts as Unverified, not Ready.
    private val _state = MutableStateFlow(initialState())
    val state: StateFlow<ModelState> = _state

    // Set by cancel() and polled by the copy and hash loops. Each operation start resets it, so a
    // cancel() made before a run begins is discarded.
    private val cancelled = AtomicBoolean(false)
    private val running = AtomicBoolean(false)
    @Volatile private var removing = false
    // Published only while fetch is connected, so cancel() can disconnect and unblock a read that
    // is waiting on the network.
    @Volatile private var activeConnection: HttpURLConnection? = null

    // True only while the state is Ready and the file's current stamp equals the stored one. On a
    // mismatch it clears the stamp and demotes the state. compareAndSet leaves the state alone if
    // another thread has already replaced it.
    fun isReady(): Boolean {
        val s = _state.value
        if (!removing && s is ModelState.Ready) {
            // Готово, только если файл не менялся с последней проверки.
            if (verifiedStamp != null && verifiedStamp == stamp(modelFile)) return true
            // Файл изменился — проверку нужно повторить.
            verifiedStamp = null
            _state.compareAndSet(s, initialState())
        }
        return false
    }


    // Derives a state from disk alone. A model file gives Ready only with the spec size and a
    // matching stamp, otherwise Unverified(length). With no model file the result is Absent(part
    // length), for example Absent(500) for a 500-byte part, or Absent(0).
    private fun initialState(): ModelState {
        dir.mkdirs()
        modelFile.takeIf { it.isFile }?.let {
            return if (it.length() == spec.sizeBytes && verifiedStamp != null
                && verifiedStamp == stamp(it)
            ) ModelState.Ready(it.length()) else ModelState.Unverified(it.length())
        }
        return ModelState.Absent(partFile.let { if (it.isFile) it.length() else 0L })
    }

    // ---------- проверка ----------

    fun verifyExisting(
        cancelRequested: () -> Boolean = { false },
        beforeVerify: () -> Unit = {},
    ): ModelState {
        // A second caller gets the current state back without doing any work.
        if (!running.compareAndSet(false, true)) return _state.value
        cancelled.set(false)
        try {
            if (cancelRequested()) return set(initialState())
            // Cleared before Verifying is published, so isReady() reports false during the check.
            verifiedStamp = null
            set(ModelState.Verifying(modelFile.length()))
            beforeVerify()
            return verifyExistingFile(cancelRequested)
        } catch (_: Exception) {
            return set(
                if (cancelled.get() || cancelRequested()) initialState()
                else ModelState.Failed("The saved model could not be verified. It is not available for use.", partialBytes = 0)
            )
        } finally {
            running.set(false)
        }
    }

    // Hashes only when the size matches, so a wrong-sized file fails without reading it. The stamp
    // taken before hashing is compared again afterwards. If the file changed meanwhile, the digest
    // is discarded and the state is Unverified.
    private fun verifyExistingFile(cancelRequested: () -> Boolean): ModelState {
        verifiedStamp = null
        val before = stamp(modelFile)
        if (cancelled.get() || cancelRequested()) return set(initialState())
        if (before == null) return set(initialState())
        if (before.length != spec.sizeBytes) {
            return set(ModelState.Failed("The saved model size does not match. Delete it before downloading again.", partialBytes = 0))
        }
        set(ModelState.Verifying(spec.sizeBytes))
        // A null hash means the loop saw a cancel.
        val actual = checkedSha256(modelFile, cancelRequested) ?: return set(initialState())
        if (cancelled.get() || cancelRequested()) return set(initialState())
        // Файл поменялся во время чтения — результат хэша ничего не говорит.
        if (stamp(modelFile) != before) return set(ModelState.Unverified(modelFile.length()))
        if (actual != spec.sha256) {
            return set(ModelState.Failed("The saved model did not match its checksum and will not be used. Delete it before downloading again.", partialBytes = 0))
        }
        // The stamp taken before hashing is stored, since that is the content the digest
        // describes.
        verifiedStamp = before
        return set(ModelState.Ready(before.length))
    }

    // ---------- скачивание ----------

    fun download(cancelRequested: () -> Boolean = { false }): ModelState {
        if (!running.compareAndSet(false, true)) return _state.value
        cancelled.set(false)
        try {
            if (cancelRequested()) return set(initialState())
            dir.mkdirs()

            // Файл модели уже есть — только проверяем его.
            if (modelFile.isFile) {
                return try {
                    verifyExistingFile(cancelRequested)
                } catch (_: IOException) {
                    set(
                        if (cancelled.get() || cancelRequested()) initialState()
                        else ModelState.Failed("The saved model could not be verified. It is not available for use.", partialBytes = 0)
                    )
                }
            }

            // Недокачанный файл больше модели — докачивать его некуда.
            val startAt = if (partFile.isFile) partFile.length() else 0L
            // Example: sizeBytes 100 and a 120-byte part. The part is deleted and the download
            // starts from 0.
            if (startAt > spec.sizeBytes) partFile.delete()

            val already = if (partFile.isFile) partFile.length() else 0L
            if (!ModelMath.hasRoom(freeBytes(), spec, already)) {
                return set(
                    ModelState.Failed(
                        "Not enough free space: about ${ModelMath.gigabytes(spec.sizeBytes - already + ModelMath.HEADROOM_BYTES)} needed.",
                        partialBytes = already
                    )
                )
            }
            return try {
                // A part that already has the full size skips the network and goes straight to
                // hashing.
                if (already == spec.sizeBytes) verifyDownloaded(cancelRequested)
                else fetch(already, cancelRequested)
            } catch (e: IOException) {
                // Накопленное остаётся — можно продолжить.
                val kept = if (partFile.isFile) partFile.length() else 0L
                set(
                    if (cancelled.get() || cancelRequested()) ModelState.Absent(kept)
                    else ModelState.Failed(
                        message = "Download stopped: ${e.message ?: e.javaClass.simpleName}. Tap Resume to continue.",
                        partialBytes = kept
                    )
                )
            }
        } finally {
            running.set(false)
        }
    }

    fun cancel() {
        cancelled.set(true)
        // Disconnecting makes a blocked input.read throw. download() then maps that IOException to
        // Absent, because cancelled is set.
        runCatching { activeConnection?.disconnect() }
    }

    /**
     * Удаляет скачанную модель и недокачанный файл. Пока идёт скачивание или
     * проверка, ничего не делает и возвращает false.
     */
    fun delete(beforeDelete: () -> Unit = {}): Boolean {
        // Holding running keeps download and verification from starting while files are removed.
        if (!running.compareAndSet(false, true)) return false
        // Makes isReady() return false during deletion, even if the state is still Ready.
        removing = true
        return try {
            beforeDelete()
            // A file that does not exist counts as deleted.
            val modelDeleted = !modelFile.exists() || modelFile.delete()
            val partDeleted = !partFile.exists() || partFile.delete()
            modelDeleted && partDeleted
        } finally {
            try {
                // The state is recomputed even if beforeDelete or a delete throws. The inner
                // finally releases both flags even if initialState throws.
                _state.value = initialState()
            } finally {
                removing = false
                running.set(false)
            }
        }
    }

    private fun fetch(startAt: Long, cancelRequested: () -> Boolean): ModelState {
        val url = URL(spec.url)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 30_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "Flora-offline-brain/1")
            // The Range header is sent only when there are bytes to continue from.
            if (startAt > 0) setRequestProperty("Range", "bytes=$startAt-")
        }
        activeConnection = conn
        try {
            val code = conn.responseCode
            // A resume is accepted only for 206 with a Content-Range start equal to startAt. A 206
            // starting elsewhere falls to the else branch and throws.
            val resuming = code == HttpURLConnection.HTTP_PARTIAL &&
                ModelMath.contentRangeStart(conn.getHeaderField("Content-Range")) == startAt
            val offset: Long
            when {
                resuming -> offset = startAt
                code == HttpURLConnection.HTTP_OK -> {
                    // Сервер ответил 200 вместо продолжения — файл качается заново
                    // с начала, поэтому место проверяем ещё раз.
                    if (startAt > 0 && !ModelMath.hasRoom(freeBytes() + startAt, spec, 0)) {
                        return set(
                            ModelState.Failed(
                                "Not enough free space: about ${ModelMath.gigabytes(spec.sizeBytes - startAt + ModelMath.HEADROOM_BYTES)} needed.",
                                partialBytes = startAt
                            )
                        )
                    }
                    offset = 0L
                    if (partFile.exists()) partFile.delete()
                }
                else -> throw IOException("server answered HTTP $code")
            }

            val total = spec.sizeBytes
            RandomAccessFile(partFile, "rw").use { raf ->
                raf.setLength(offset)          // отрезаем всё после места продолжения
                raf.seek(offset)
                conn.inputStream.use { input ->
                    copyWithProgress(input, raf, offset, total, cancelRequested)
                }
            }
        } finally {
            // Cleared before disconnecting so cancel() does not act on a finished connection.
            activeConnection = null
            conn.disconnect()
        }
        // Runs after a normal end and after a cancelled copy. verifyDownloaded handles the cancel
        // and short-file cases.
        return verifyDownloaded(cancelRequested)
    }

    // Returns Failed with the current length for a short file. Example: 700 of 1000 bytes gives
    // partialBytes 700, so Resume continues from byte 700.
    private fun verifyDownloaded(cancelRequested: () -> Boolean): ModelState {
        if (cancelled.get() || cancelRequested()) return set(initialState())
        val len = partFile.length()
        if (len != spec.sizeBytes) {
            return set(ModelState.Failed("The download ended early ($len of ${spec.sizeBytes} bytes). Tap Resume.", len))
        }
        _state.value = ModelState.Verifying(len)
        val actual = checkedSha256(partFile, cancelRequested)
        // The full-length part is kept, so the next download skips the network and only hashes
        // again.
        if (cancelled.get() || cancelRequested()) return set(ModelState.Absent(partFile.length()))
        if (actual == null) return set(ModelState.Absent(partFile.length()))
        // A wrong digest deletes the part, so the next download starts from zero.
        if (actual != spec.sha256) {
            partFile.delete()
            return set(ModelState.Failed("The file did not match its checksum, so it was thrown away. Tap Download to try again.", partialBytes = 0))
        }
        // Перед заменой старой модели ещё раз проверяем отмену.
        if (cancelled.get() || cancelRequested()) return set(ModelState.Absent(partFile.length()))
        // Any old model is removed before the rename. If the rename fails, Failed is returned.
        if (modelFile.exists()) modelFile.delete()
        if (!partFile.renameTo(modelFile)) return set(ModelState.Failed("Could not save the checked file.", partialBytes = 0))
        // The stamp is taken after the rename, from the file that isReady() will check.
        verifiedStamp = stamp(modelFile)
        return set(ModelState.Ready(modelFile.length()))
    }

    /** @return sha256 файла в hex или null, если проверку отменили. */
    private fun checkedSha256(file: File, cancelRequested: () -> Boolean): String? {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(1 shl 20)
        return readForVerification(file).use { input ->
            while (true) {
                if (cancelled.get() || cancelRequested()) return@use null
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
            ModelMath.hex(digest.digest())
        }
    }

    // Gives null for a missing path or a directory.
    private fun stamp(file: File): FileStamp? = if (file.isFile) {
        FileStamp(file.length(), file.lastModified())
    } else null

    // written starts at offset, so progress counts the resumed bytes too. When a cancel ends the
    // loop, no exception is thrown. The caller learns of the cancel from the flags.
    private fun copyWithProgress(
        input: InputStream,
        raf: RandomAccessFile,
        offset: Long,
        total: Long,
        cancelRequested: () -> Boolean,
    ) {
        val buffer = ByteArray(256 * 1024)
        var written = offset
        var windowBytes = 0L
        var windowStart = clockMs()
        var lastRate = 0L
        while (!cancelled.get() && !cancelRequested()) {
            val read = input.read(buffer)
            if (read < 0) {
                // Publishes the final byte count at end of stream, since the last window may be
                // shorter than a second.
                _state.value = ModelState.Downloading(written, total, lastRate)
                break
            }
            // Checked before writing. Example: total 1000, written 900, read 200 throws, and
            // nothing is written past total.
            if (written + read > total) throw IOException("server sent more bytes than expected")
            raf.write(buffer, 0, read)
            written += read
            windowBytes += read
            val now = clockMs()
            val elapsed = now - windowStart
            // Rate is bytes per second over windows of at least a second. Example: 3,000,000 bytes
            // in 1,500 ms gives 2,000,000.
            if (elapsed >= 1_000) {
                lastRate = windowBytes * 1_000 / elapsed
                _state.value = ModelState.Downloading(written, total, lastRate)
                windowStart = now
                windowBytes = 0L
            }
        }
    }

    private fun set(state: ModelState): ModelState { _state.value = state; return state }

    // Unlike checkedSha256, it reads the file directly, cannot be cancelled and lets exceptions
    // propagate.
    companion object {
        /** sha256 всего файла в hex. */
        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun sha256(file: File): String = file.inputStream().use { input ->
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(1 shl 20)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
            ModelMath.hex(digest.digest())
        }
    }
}
