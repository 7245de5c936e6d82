package online.telderia.floravivo

import android.app.Application
import android.util.Log
import kotlinx.coroutines.CoroutineScope

// Runs one reflection pass, logs its summary and refreshes the memory UI.
internal suspend fun CoroutineScope.injectReflectForTest(model: FloraViewModel) {
    val result = ReflectionRunner(model.getApplication<Application>()).run()
    Log.i("FloraReflect", "debug run: ${ReflectionRunner.summary(result)}")
    // Called after the pass so the UI reflects its changes.
    model.refreshMemoryUi()
}
