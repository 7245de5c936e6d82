package online.telderia.floravivo

import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.lifecycle.ViewModelProvider
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Shadows.shadowOf

/**
 * What one from-start test leaves to the next in the same Robolectric sandbox: the sandbox's statics live on, while
 * each test gets a new Application and a cleared main looper, and its activity is never ended.
 */
object FromStart {
    /** Before [FloraDriver.launch]. */
    fun begin() {
        // AndroidViewModelFactory keeps the first Application it was given: without this, a later test's FloraViewModel
        // is built on an earlier test's Application (its stores, preferences and files).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // A frame or hop Compose's main dispatcher asked for before the looper was cleared never comes, and it waits
        // for it for ever, so no later screen recomposes: what it still waits for is asked for again.
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        fun field(name: String) = main.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(main)
        val callback = field("dispatchCallback")
        if (field("scheduledFrameDispatch") == true) Choreographer.getInstance().postFrameCallback(callback as Choreographer.FrameCallback)
        if (field("scheduledTrampolineDispatch") == true) (field("handler") as Handler).post(callback as Runnable)
    }

    /** After a test: the activity's view model is cleared as when Android ends the activity, so its work stops. */
    fun end(flora: FloraDriver) {
        flora.activity.viewModelStore.clear()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
