package online.telderia.floravivo

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import online.telderia.floravivo.pantry.Pantry
import online.telderia.floravivo.pantry.PantryIntent
import online.telderia.floravivo.pantry.PantryIntent.Kind
import online.telderia.floravivo.pantry.PantryItem
import online.telderia.floravivo.pantry.PantryStore

class FloraViewModel(app: Application) : AndroidViewModel(app) {
    private val models = ModelManager(app)
    private val convLog = ConvLog(app)
    private val pantryStore = PantryStore(app)
    @Volatile
    private var guardCaptureLease = false

    /**
     * The pantry list and active model path are read once at construction, so the first state
     * already holds them.
     */
    private val _ui = MutableStateFlow(
        FloraUiState(
            modelPath = models.activePath(),
            pantryList = pantryStore.list(),
            personaStyle = LeonaPrompts.style(LeonaPrompts.DEFAULT_STYLE, app).displayName
        )
    )

    private fun handlePantry(req: PantryIntent.Request) {
        // Snapshot taken before any add or remove; only QUERY and LIST use it, so they read the
        // list as it stood when the request arrived.
        val items = pantryStore.list()
        val line = when (req.kind) {
            Kind.ADD -> when (pantryStore.add(req.item)) {
                PantryStore.AddResult.SAVED -> "Added ${req.item} to your pantry."
                PantryStore.AddResult.FULL ->
                    "Your pantry list is full at 200 items, so I didn't add ${req.item}. Take something off first."
                PantryStore.AddResult.INVALID -> "I didn't catch what to add to your pantry."
                PantryStore.AddResult.AMBIGUOUS ->
                    "More than one thing on your pantry list goes by ${req.item}, so I didn't change anything. Take one of them off first."
                PantryStore.AddResult.NOT_SAVED ->
                    "I couldn't save that on this phone, so ${req.item} is not on your pantry list. Please try again."
            }
            // When the name is unclear, at most three candidate names are read out, joined with
            // "or".
            Kind.REMOVE -> when (val result = pantryStore.remove(req.item)) {
                is PantryStore.RemoveResult.Removed -> "Took ${result.name} off your pantry list."
                PantryStore.RemoveResult.NotFound -> "You didn't have ${req.item} in your pantry anyway."
                is PantryStore.RemoveResult.Unclear ->
                    "I didn't take anything off your pantry list. Did you mean ${result.names.take(3).joinToString(" or ")}? Say the full name and I'll take it off."
                PantryStore.RemoveResult.NotSaved ->
                    "I couldn't save that change on this phone, so nothing was taken off your pantry list. Please try again."
            }
            Kind.QUERY -> {
                val hit = Pantry.find(req.item, items)
                // An empty qty is left out so the reply has no stray space, as in "Yes — you've
                // got rice."
                if (hit != null) "Yes — you've got ${if (hit.qty.isNotEmpty()) "${hit.qty} " else ""}${hit.name}."
                else "No, I don't see ${req.item} in your pantry."
            }
            Kind.LIST -> if (items.isEmpty()) "Your pantry's empty right now."
                         else "You've got ${items.joinToString(", ") { it.name }}."
        }
        // Log the kind only, not the item name.
        convLog.event("pantry", "kind=${req.kind}")
        // Every branch above yields a line, so the user always hears a reply, even when saving
        // failed.
        speakLine(line, Mood.HAPPY)
    }

    /** Current pantry items. */
    fun pantryList(): List<PantryItem> = pantryStore.list()

    /** Adds an item to the pantry on the IO dispatcher and returns the store's result. */
    suspend fun addPantryItem(name: String, qty: String = ""): PantryStore.AddResult =
        withContext(Dispatchers.IO) { pantryStore.add(name, qty) }

    /** Removes an item from the pantry on the IO dispatcher and returns the store's result. */
    suspend fun removePantryItem(name: String): PantryStore.RemoveResult =
        withContext(Dispatchers.IO) { pantryStore.remove(name) }

    private val wake = WakeListener(getApplication(), viewModelScope, convLog, ::snap) { gen, source ->
        wakeHeard(gen, source)
    }

    fun showKeyboard() {
        // While the capture lease is held, the keyboard is not opened; the request is handed to
        // ordinary media preparation instead. The flag is volatile because it may be set from
        // another thread.
        if (guardCaptureLease) {
            prepareOrdinaryMedia("typing")
            return
        }
        // Pre-fill the editor with the last retry text so it can be corrected.
        val speechRetryText = _ui.value.speechRetryText
        // Speech is stopped and wake listening paused before the keyboard opens, so neither keeps
        // running while the user types.
        stopSpeakingNow()
        wake.pause()
        update {
            it.copy(
                listening = false,
                speaking = false,
                thinking = false,
                keyboardOpen = true,
                typedText = speechRetryText,
                typingHint = if (speechRetryText.isBlank()) "" else "Edit what I heard, then tap Send."
            )
        }
    }
}
