package online.telderia.floravivo

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import online.telderia.floravivo.byok.ProviderRequest

/**
 * Downloads what a show tag points at (an image or a PDF) into the app's cache, within the
 * provider turn's time budget, so the viewer and the face canvas can open it as a file.
 */
class MediaCache(context: Context, private val http: OkHttpClient = OkHttpClient()) {
    sealed class Result {
        data class Ok(val file: File, val kind: ShowTags.Kind) : Result()
        data class Failed(val reason: String) : Result()
    }

    private val dir = File(context.cacheDir, "flora_media")

    fun fetch(res: ShowTags.Resource, request: ProviderRequest): Result {
        val url = ShowTags.safeUrl(res.url) ?: return Result.Failed("that link is not a web address I can open")
        if (!request.begin("media")) return Result.Failed(request.terminalError() ?: "cancelled")
        val call = http.newBuilder().callTimeout(request.remainingMs(), TimeUnit.MILLISECONDS).build()
            .newCall(Request.Builder().url(url).build())
        if (!request.attach(call)) return Result.Failed(request.terminalError() ?: "cancelled")
        return try {
            call.execute().use { response ->
                if (!response.isSuccessful) return@use Result.Failed("the server answered ${response.code}")
                val body = response.body ?: return@use Result.Failed("the server sent nothing")
                // An unknown length is checked by buffering one byte past the cap.
                if (body.contentLength() > MAX_BYTES || body.source().request(MAX_BYTES + 1)) {
                    return@use Result.Failed("it is larger than ${MAX_BYTES / 1_000_000} MB")
                }
                val type = body.contentType()?.let { "${it.type}/${it.subtype}" }.orEmpty()
                val kind = when {
                    res.kind != ShowTags.Kind.UNKNOWN -> res.kind
                    type == "application/pdf" -> ShowTags.Kind.PDF
                    type.startsWith("image/") -> ShowTags.Kind.IMAGE
                    else -> return@use Result.Failed("it is not an image or a PDF")
                }
                dir.mkdirs()
                val name = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
                    .joinToString("") { "%02x".format(it) }.take(32) + if (kind == ShowTags.Kind.PDF) ".pdf" else ".img"
                // Written aside and renamed, so a reader never sees a half-written file.
                val part = File(dir, "$name.part")
                part.outputStream().use { out -> body.byteStream().copyTo(out) }
                val file = File(dir, name)
                if (!part.renameTo(file)) return@use Result.Failed("it could not be saved")
                request.terminalError()?.let { Result.Failed(it) } ?: Result.Ok(file, kind)
            }
        } catch (e: Exception) {
            Result.Failed(request.terminalError() ?: "the download failed")
        } finally {
            request.detach(call)
        }
    }

    private companion object {
        const val MAX_BYTES = 20_000_000L
    }
}
