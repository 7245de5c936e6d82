package online.telderia.floravivo

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File

/** The test channel's diagnostics helpers; files leave the app only through its FileProvider. */
private fun shareable(context: Context, file: File) =
    FileProvider.getUriForFile(context, "${context.packageName}.files", file)

/** Opens the share sheet for an exported diagnostics file. */
internal fun fireDiagnosticsShare(context: Context, file: File) {
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_STREAM, shareable(context, file))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(send, file.name))
}

/** A path climbing out of the shared folders must be refused, while one inside them is served. */
internal fun runFileProviderScopingCheck(context: Context) {
    val inside = runCatching { shareable(context, File(context.cacheDir, "scoping-check.txt")) }.isSuccess
    val escaped = runCatching { shareable(context, File(context.filesDir, "../shared_prefs/scoping-check.xml")) }.isSuccess
    Log.i("FloraDiagTest", "file provider scoping inside=$inside traversal_refused=${!escaped} ok=${inside && !escaped}")
}
