package online.telderia.floravivo

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import online.telderia.floravivo.byok.BrainConfigStore
import online.telderia.floravivo.byok.CloudProvider
import online.telderia.floravivo.memory.LocalMemoryStore
import online.telderia.floravivo.memory.MemorySettings

class FloraViewModel(app: Application) : AndroidViewModel(app) {

    private val store = PairingStore(app)
    internal val brainConfig = BrainConfigStore(app)

    /** Transient per-provider key-test status; not persisted. */
    internal val providerStatus = ConcurrentHashMap<String, String>()  // providerId -> status copy

    internal val memory = LocalMemoryStore(app)
    private val memorySettings = MemorySettings(app)
    private val personaStore = PersonaStore(app)
    /** Local conversation log. */
    internal val convLog = ConvLog(app)

    /** Bumped when the facts list changes, so a slower refresh cannot repaint older facts. */
    private val factsEpoch = AtomicLong()

    // Whether the memory facts list is on screen; facts are only loaded while it is.
    @Volatile private var memoryFactsShown = false

    fun recordCameraLayout(edge: CameraMount.Edge, rotation: Int) {
        convLog.event("camera_layout", "edge=${edge.name.lowercase()} display_rotation=$rotation")
    }

    fun setFrontCameraEdge(edge: CameraMount.Edge) {
        // If this check fails, neither the stored edge nor the UI state changes.
        if (!prepareOrdinaryMedia("camera position")) return
        personaStore.frontCameraEdge = edge
        update { it.copy(frontCameraEdge = edge) }
    }

    /** Saves the model for a provider. If the stored model changed, the old provider
     *  test and OK state are dropped; saving the same model only refreshes the UI. */
    fun saveProviderModel(p: CloudProvider, model: String) {
        // The comparison uses the value read back after saving, so a save that leaves the stored
        // model unchanged keeps the existing test and OK state.
        val previous = brainConfig.model(p)
        brainConfig.saveModel(p, model)
        if (brainConfig.model(p) != previous) {
            invalidateProviderTest(p)
            forgetProviderOk(p)
        }
        refreshBrainUi()
    }

    /** Build the row model fresh from the offered providers and the brain config. Only
     *  key presence and a MASKED display string reach the UI state, never the raw key. */
    private fun providerRows(): List<ProviderUi> =
        CloudProvider.OFFERED.map { p ->
            ProviderUi(
                id = p.id, label = p.label, keyUrl = p.keyUrl, keyHint = p.keyHint,
                hasKey = brainConfig.hasKey(p), maskedKey = brainConfig.maskedKey(p),
                model = brainConfig.model(p), custom = p.custom, untested = p.untested,
                customBaseUrl = if (p.custom) brainConfig.customBase else "",
                subscription = p.subscription, isFirst = brainConfig.getFirstProvider() == p,
                testStatus = providerStatus[p.id] ?: "",
                // Subscription rows carry the session revision; other rows keep the zero default.
                connectedRevision = if (p.subscription) brainConfig.chatGptSessionRevision else 0L
            )
        }

    /** Re-derive the memory screen from local memory: count, people and, only while
     *  shown, the facts. Results are dropped if learning moved on meanwhile, and the
     *  old facts are kept if the list was hidden or the facts epoch changed. */
    fun refreshMemoryUi() {
        // Captured before the launch; if learning moves on while the queries run, the whole result
        // is dropped rather than painting a stale count or people list.
        val after = memory.learningGeneration()
        viewModelScope.launch {
            // Each query falls back on failure (count 0, empty lists), so one failing read doesn't
            // abort the refresh.
            val count = runCatching { memory.count() }.getOrDefault(0)
            val people = runCatching { memory.people() }.getOrDefault(emptyList())
                .sortedByDescending { it.timesTalked }
                .map { row -> "${row.displayName} · ${row.timesTalked} chat${if (row.timesTalked == 1) "" else "s"}" }
            // Read before loading facts; compared again at update time so a facts change during
            // the load keeps the newer list already shown.
            val epoch = factsEpoch.get()
            val memoryState = if (memoryFactsShown) {
                runCatching { memory.all() }.getOrDefault(emptyList()).map { MemoryFactView(it.id, it.text) }
            } else null; if (memory.learningGeneration() == after) {
                // Facts are replaced only if they were loaded, the list is still shown and the
                // epoch is unchanged; count, people and autoLearn are always refreshed.
                update { it.copy(memoryFacts = if (memoryState != null && memoryFactsShown && factsEpoch.get() == epoch) memoryState else it.memoryFacts, memoryCount = count,
                    autoLearn = memorySettings.autoLearn,
                    people = people) }
            }
        }
    }

    /** Status line for a memory import result. */
    private fun memoryRestoreLine(result: LocalMemoryStore.ImportResult): String =
        result.statusLine()

    fun setAutoLearn(on: Boolean) {
        // Pending learning is invalidated on every call, even when the setting keeps its value.
        memory.invalidatePendingLearning(); memorySettings.autoLearn = on
        convLog.event("memory_settings", "auto_learn=$on")
        update { it.copy(autoLearn = on) }
    }

    /** Build the memory backup file off the main thread and hand it to the caller,
     *  or null if it could not be built. */
    fun buildMemoryBackup(cb: (File?) -> Unit) {
        update { it.copy(memoryActionStatus = "Building backup…") }
        viewModelScope.launch {
            // The file is built on the IO dispatcher; the log, state update and callback then run
            // back in viewModelScope.
            val f = withContext(Dispatchers.IO) { memoryBackupFile() }
            convLog.event("memory_backup", if (f != null) "built bytes=${f.length()}" else "failed")
            update { it.copy(memoryActionStatus = if (f == null) "Couldn’t build the backup" else "") }
            // The callback gets null on failure, after the status line already shows the error.
            cb(f)
        }
    }

}
