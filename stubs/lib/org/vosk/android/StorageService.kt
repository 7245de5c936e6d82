// Stand-in for vosk-android's org.vosk.android (not served by any registry): only what VoskStt calls.
package org.vosk.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import org.vosk.Model

/** Copies a model from the app's assets into its files and loads it. */
object StorageService {
    fun unpack(
        context: Context,
        sourcePath: String,
        targetPath: String,
        completeCallback: (Model) -> Unit,
        errorCallback: (IOException) -> Unit,
    ) {
        val main = Handler(Looper.getMainLooper())
        Thread {
            try {
                val target = File(context.filesDir, targetPath)
                // This stub copies every asset again on each call, whereas vosk-android's
                // StorageService skips the copy when the uuid file under the target matches the
                // one in the assets.
                copyAssets(context, sourcePath, target)
                val model = Model(target.absolutePath)
                main.post { completeCallback(model) }
            } catch (e: IOException) {
                main.post { errorCallback(e) }
            } catch (e: Throwable) {
                main.post { errorCallback(IOException("Failed to load model: ${e.javaClass.simpleName}", e)) }
            }
        }.start()
    }

    private fun copyAssets(context: Context, path: String, target: File) {
        val children = context.assets.list(path).orEmpty()
        if (children.isEmpty()) {
            val bytes = try {
                context.assets.open(path).use { it.readBytes() }
            } catch (e: IOException) {
                throw IOException("No model at assets/$path", e)
            }
            target.parentFile?.mkdirs()
            target.writeBytes(bytes)
            return
        }
        target.mkdirs()
        for (child in children) copyAssets(context, "$path/$child", File(target, child))
    }
}
