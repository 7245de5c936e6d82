package online.telderia.floravivo

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Body of FloraViewModel.buildDiagnosticsExport: builds the file off the main thread, then hands it to cb.
internal class FloraViewModelBuildDiagnosticsExport(
    private val cb: (File?) -> Unit,
    private val model: FloraViewModel,
    private val kind: String,
) {
    suspend operator fun invoke() {
        // The file is built on IO. cb then runs back on the caller's context and gets null if
        // writing failed.
        val file = withContext(Dispatchers.IO) {
            FloraViewModelDiagnosticsFile(model, kind).invoke()
        }
        cb(file)
    }
}
