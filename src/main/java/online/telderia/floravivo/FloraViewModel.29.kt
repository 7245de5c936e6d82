package online.telderia.floravivo

// Left over from the FloraViewModel merge: foreign wiring not taken into FloraViewModel.kt. Excluded from the build.

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow

class FloraViewModel(app: Application) : AndroidViewModel(app) {
    private val models = ModelManager(app)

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

    private val wake = WakeListener(getApplication(), viewModelScope, convLog, ::snap) { gen, source ->
        wakeHeard(gen, source)
    }
}
