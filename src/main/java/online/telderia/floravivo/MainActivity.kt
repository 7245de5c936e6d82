package online.telderia.floravivo

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.ViewModelLazy
import online.telderia.floravivo.assistant.AssistantRequests
import online.telderia.floravivo.phonedata.PhoneDataAccess
import online.telderia.floravivo.update.AppUpdates

/** The launcher activity: shows Flora's face and setup, and starts the perception service. */
class MainActivity : ComponentActivity() {
    val vm: FloraViewModel by ViewModelLazy(
        FloraViewModel::class,
        viewModelStoreProducer(this),
        viewModelFactoryProducer(this),
        creationExtrasProducer(null, this),
    )

    /** Whether the setup sheet is showing; read by the perception and hand-off code. */
    var setupShowing = false

    val notifPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { ensurePerceptionStarted() }

    /** Asks for the camera after the screen has explained why. */
    val cameraPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            if (needsNotifPermission()) notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS) else ensurePerceptionStarted()
        }

    /** Asks for the microphone when Talk is pressed; Android's answer is reported, and a yes starts the turn. */
    val micPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            vm.setMicBlocked(!granted)
            if (granted) vm.startTurn()
        }

    /** Talk (the button, or a tap on the face): once the microphone is allowed, a turn starts. */
    fun talk() = micPermission.launch(Manifest.permission.RECORD_AUDIO)

    val phoneDataPermission: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            PhoneDataAccess.answered(this)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideSystemBars()
        setContent { FloraScreen(this) }
        TestHooks.register(this, vm)
        takeAssistantRequest(intent)
    }

    override fun onStart() {
        super.onStart()
        vm.onScreen = true
        AppUpdates.checkOnOpen(this)
    }

    override fun onStop() {
        vm.onScreen = false
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        takeAssistantRequest(intent)
    }

    /** The assistant hands over a one-time token; its request carries the context and whether to listen. */
    private fun takeAssistantRequest(intent: Intent?) {
        val request = AssistantRequests.consume(intent) ?: return
        vm.acceptAssistantContext(request.context)
        if (request.startListening) vm.startTurn(trigger = "assistant")
    }

    fun hasCamera(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    fun needsNotifPermission(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED

    fun ensurePerceptionStarted() {
        PerceptionService.start(this)
    }

    fun hideSystemBars() {
        WindowInsetsControllerCompat(window, window.decorView).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }
}
