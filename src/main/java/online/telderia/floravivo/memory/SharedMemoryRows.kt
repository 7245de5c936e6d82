/*
 * Renders a settings section for connecting a shared memory server, using Compose state seeded
 * from SharedMemory to choose one of three views: connected, connecting, or address entry.
 * Connecting runs memory.connect off the main thread and hands it a callback that opens the
 * sign-in page through openAuthorizationPage. If no browser can open the page, a flag makes the
 * failure message say so.
 */
package online.telderia.floravivo.memory

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import online.telderia.floravivo.ActionRow
import online.telderia.floravivo.ActionTone
import online.telderia.floravivo.HubGate
import online.telderia.floravivo.InfoRow
import online.telderia.floravivo.Kit
import online.telderia.floravivo.ResultLine
import online.telderia.floravivo.RowDivider
import online.telderia.floravivo.SettingsGroup
import online.telderia.floravivo.ToggleRow
import java.util.concurrent.CancellationException

// Fixed user-visible result shown when no browser is available to finish sign-in.
internal const val BROWSER_MISSING_STATUS =
    "No web browser is available to finish signing in. Install or enable one, then try again."

@Composable
fun SharedMemoryRows() {
    val context = LocalContext.current
    // Renders nothing when HubGate.open(context) is false.
    if (!HubGate.open(context)) return
    // Remembered so SharedMemory.get runs only once while this composable stays in composition.
    val memory = remember { SharedMemory.get(context) }
    // These values are read from memory only once; each action below updates them by hand to match
    // what it changed.
    var issuer by remember { mutableStateOf(memory.issuer) }
    var connected by remember { mutableStateOf(memory.connected()) }
    var enabled by remember { mutableStateOf(memory.enabled) }
    var connecting by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }
    // Set only by the onUnavailable callback, so the catch block can tell a missing browser apart
    // from other connect failures.
    var browserMissing by remember { mutableStateOf(false) }
    // Kept so the Disconnect and Cancel actions can cancel a connect that is still running.
    var connectJob by remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()

    DisposableEffect(Unit) {
        // Leaving the screen while connecting aborts the pending sign-in.
        onDispose { if (connecting) memory.cancelConnect() }
    }

    SettingsGroup(
        "Shared memories",
        "Optional access to your private notes. Only an explicit memory question is searched; relevant excerpts go to your selected AI company. This does not retrieve old photographs or give access to anyone else's account."
    ) {
        if (connected) {
            ToggleRow(
                "Use shared memories",
                "Read-only, when you ask about earlier notes or memories.",
                enabled
            ) { value -> memory.enabled = value; enabled = value }
            RowDivider()
            ActionRow("Disconnect shared memories") {
                // Cancelling the job and then disconnecting leaves no running connect that could
                // later set connected back to true.
                connectJob?.cancel(); memory.disconnect()
                connected = false; enabled = false; status = "Disconnected on this phone."
            }
        } else if (connecting) {
            InfoRow("Connecting", "Waiting for your browser approval", Kit.cyan)
            RowDivider()
            ActionRow("Cancel connection") {
                memory.disconnect(); connectJob?.cancel()
                connecting = false; status = "Cancelled."
            }
        } else {
            OutlinedTextField(
                value = issuer,
                onValueChange = { issuer = it.take(200); status = "" },
                label = { Text("Memory server address") },
                singleLine = true
            )
            // The button is enabled only when canonicalIssuer accepts the input; setIssuer checks
            // the address again when the button is tapped.
            val canConnect = SharedMemory.canonicalIssuer(issuer) != null
            ActionRow(
                "Connect shared memories",
                if (canConnect) "Sign in to your memory account on this phone."
                else "Type your memory server’s https address first.",
                ActionTone.PRIMARY,
                canConnect
            ) {
                if (!memory.setIssuer(issuer)) {
                    status = "That address can’t be used. Use an https address with nothing after the host."
                    return@ActionRow
                }
                connecting = true; browserMissing = false
                status = "Complete the password and authenticator check in your browser, then return here."
                // Launched in the composition's scope, so leaving the screen cancels this
                // coroutine as well.
                connectJob = scope.launch {
                    try {
                        // connect is awaited on Dispatchers.IO, so its page-opening callback
                        // arrives off the main thread.
                        withContext(Dispatchers.IO) {
                            // owned is passed as stillCurrent. If no browser is found, the
                            // callback sets browserMissing and calls cancelConnect.
                            memory.connect { url, owned ->
                                openAuthorizationPage(context, url, owned) {
                                    browserMissing = true
                                    memory.cancelConnect()
                                }
                            }
                        }
                        connected = memory.connected(); enabled = memory.enabled
                        status = "Connected securely, read-only."
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        status = if (browserMissing) BROWSER_MISSING_STATUS
                            else "Could not connect. Start again and complete sign-in within three minutes."
                    } finally {
                        // Runs after success, failure and cancellation alike, so the connecting
                        // view never stays on screen.
                        connecting = false
                    }
                }
            }
        }
    }
    ResultLine(status)
}

/**
 * Open the authorization [url] on the main thread, but only if [stillCurrent] still
 * returns true. The check happens immediately before [Context.startActivity].
 * If no activity can open the page, [onUnavailable] is called.
 */
internal fun openAuthorizationPage(
    context: Context,
    url: String,
    stillCurrent: () -> Boolean,
    onUnavailable: () -> Unit
) {
    // Posting to the main looper lets callers on background threads open the page safely.
    Handler(Looper.getMainLooper()).post {
        // The check runs inside the posted block, so a connect that was abandoned before this
        // block ran opens no page.
        if (!stillCurrent()) return@post
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: RuntimeException) {
            onUnavailable()
        }
    }
}
