package online.telderia.floravivo

// Left over from the FloraViewModel merge: foreign wiring not taken into FloraViewModel.kt. Excluded from the build.

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.update

class FloraViewModel(application: Application) : AndroidViewModel(application) {
  private val appContext = application.applicationContext
  private val listenControl = ListenControl(voice) { _ui.update(it) }
}
