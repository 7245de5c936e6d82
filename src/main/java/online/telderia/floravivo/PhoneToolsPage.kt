/*
 * Builds two Compose screens for phone tools: a hub of four rows that reports a fixed string key
 * through onOpen, and a page that shows either network checks or assistant and sensor tools,
 * depending on the network flag. The page keeps one shared result text, one running flag and one
 * tracked coroutine Job. Long checks launch into the remembered scope and report their text and
 * running state back through callbacks. A lifecycle observer re-reads the assistant state on
 * resume and cancels the tracked job on stop or disposal.
 */
package online.telderia.floravivo

import android.content.Intent
import android.os.Build
import android.provider.Settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import online.telderia.floravivo.assistant.AssistantSetup
import online.telderia.floravivo.network.AndroidNetworkSnapshot
import online.telderia.floravivo.network.NetworkEndpoint
import online.telderia.floravivo.network.NetworkHelp
import online.telderia.floravivo.senses.PhoneSensors

/**
 * A dedicated tools hub for the phone-specific capabilities.
 */
@Composable
fun PhoneToolsHome(onOpen: (String) -> Unit) {
  // Each row sends a fixed key ("NETWORK", "APPLIANCES", "SENSORS", "ACCESS") to onOpen, so the
  // caller must match these exact strings. All four rows share the phone icon and the cyan colour.
  SettingsGroup("Phone & network") {
    NavRow(
      Icons.Rounded.Phone,
      Kit.cyan,
      "Home network",
      "Connection, Wi-Fi, services and one-device checks",
      Tone.MUTED,
      onClick = { onOpen("NETWORK") },
    )
    RowDivider()
    NavRow(
      Icons.Rounded.Phone,
      Kit.cyan,
      "Routers & NAS",
      "Read-only appliance checks and setup guidance",
      Tone.MUTED,
      onClick = { onOpen("APPLIANCES") },
    )
    RowDivider()
    NavRow(
      Icons.Rounded.Phone,
      Kit.cyan,
      "Phone sensors",
      "Inventory and short local readings",
      Tone.MUTED,
      onClick = { onOpen("SENSORS") },
    )
    RowDivider()
    NavRow(
      Icons.Rounded.Phone,
      Kit.cyan,
      "Access & hardware",
      "Available features and their setup",
      Tone.MUTED,
      onClick = { onOpen("ACCESS") },
    )
  }
}

/**
 * With network true, the page shows the single-service check and the home network group; with
 * false, it shows assistant access and sensors. The result panel and the control notes appear in
 * both modes.
 */
@Composable
fun PhoneToolsPage(network: Boolean) {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  // Every action writes its outcome here, so the panel shows only the most recent action's text.
  var result by remember { mutableStateOf("") }
  var running by remember { mutableStateOf(false) }
  // Holds only the most recently launched check. Launch buttons are disabled while running, which
  // keeps this pointing at the one live check, so cancel and lifecycle stops reach it.
  var job by remember { mutableStateOf<Job?>(null) }
  var host by remember { mutableStateOf("") }
  // The defaults of port 443 with TLS verification on suit an HTTPS service.
  var port by remember { mutableStateOf("443") }
  var tls by remember { mutableStateOf(true) }
  // Bumped on every resume so the assistant state is read again.
  var resumes by remember { mutableIntStateOf(0) }
  val lifecycle = LocalLifecycleOwner.current.lifecycle

  // Tied to this lifecycle: each resume bumps resumes, and a stop or leaving the page cancels any
  // running check, so sensor listeners and network probes never outlive the visible page.
  DisposableEffect(lifecycle) {
    // Resume and stop are both handled in this one observer, so a single registration covers both
    // the re-read and the cancellation.
    val observer = LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_RESUME) resumes++
      if (event == Lifecycle.Event.ON_STOP) job?.cancel()
    }
    lifecycle.addObserver(observer)
    onDispose {
      lifecycle.removeObserver(observer)
      // Cancelling next to the observer removal also stops the tracked check when the lifecycle
      // owner changes, because this effect is keyed on the lifecycle.
      job?.cancel()
    }
  }

  if (network) {
    SettingsGroup(
      "Check one local service",
      "Enter a device on this phone's current network. This tests only the specified port; it does not sign in, scan a range or change the device.",
    ) {
      // An edit longer than 253 characters is dropped whole, so pasting an over-long text keeps
      // the previous value rather than truncating it.
      OutlinedTextField(
        value = host,
        onValueChange = { if (it.length <= 253) host = it },
        label = { Text("Host or local IP") },
        enabled = !running,
        singleLine = true,
        colors = fieldColors(),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
      )

      // The field accepts up to five digits only, so "99999" can be typed; the range check is left
      // to NetworkEndpoint.parse. An empty field is allowed here.
      OutlinedTextField(
        value = port,
        onValueChange = { if (it.length <= 5 && it.all(Char::isDigit)) port = it },
        label = { Text("Port") },
        enabled = !running,
        singleLine = true,
        colors = fieldColors(),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
      )

      ToggleRow(
        "Verify TLS identity",
        "Use for HTTPS and other TLS services. A plain TCP check does not establish encryption or identity.",
        tls,
        enabled = !running,
        onCheckedChange = { tls = it },
      )

      // The host is trimmed first. An empty port becomes 0 through toIntOrNull() ?: 0, and a null
      // endpoint writes only the guidance text and launches nothing.
      ActionRow("Test this service", tone = ActionTone.PRIMARY, enabled = !running, onClick = {
        val endpoint = NetworkEndpoint.parse(host.trim(), port.toIntOrNull() ?: 0, tls)
        if (endpoint == null) {
          result = "Enter one valid host or local address and a port from 1 to 65535."
        } else {
          // Running is set before the launch so every launch button disables in the same frame.
          // The checker receives a callback to update running later.
          running = true
          job = scope.launch { checkEndpoint(context, endpoint, { result = it }, { running = it }) }
        }
      })
    }
  }

  if (!network) {
    // Keyed on resumes, so the assistant state is read again after every resume, for example on
    // returning from Android's assistant picker.
    val assistant = remember(resumes) { AssistantSetup.state(context) }
    // The group text and the row text both come from the assistant state read on the latest
    // resume.
    SettingsGroup("Assistant access", assistant.supportDescription()) {
      EmptyRow("Default assistant", assistant.selectionDescription())
      RowDivider()
      // runCatching turns a failed startActivity into a result message instead of a crash.
      ActionRow("Choose default assistant", tone = ActionTone.PRIMARY, onClick = {
        runCatching { context.startActivity(AssistantSetup.selectionIntent(context)) }
          .onFailure { result = "Android's assistant settings could not be opened on this device." }
      })
    }
  } else {
    SettingsGroup(
      "Home network",
      "Checks run only when you ask. Discovery finds advertised services; it cannot prove every device is visible or that a network is secure.",
    ) {
      // These three actions read a fresh network snapshot synchronously on each click and launch
      // no job, so they never touch running or job.
      ActionRow("Check connection details", tone = ActionTone.PRIMARY, enabled = !running, onClick = {
        result = AndroidNetworkSnapshot.read(context).summary()
      })
      RowDivider()
      ActionRow("Diagnose Wi-Fi and internet", tone = ActionTone.PRIMARY, enabled = !running, onClick = {
        result = NetworkHelp.diagnose(AndroidNetworkSnapshot.read(context))
      })
      RowDivider()
      ActionRow("Review home network security", enabled = !running, onClick = {
        result = NetworkHelp.securityReview(AndroidNetworkSnapshot.read(context))
      })
      RowDivider()
      ActionRow("Find home network services", tone = ActionTone.PRIMARY, enabled = !running, onClick = {
        running = true
        job = scope.launch { discoverServices(context, { result = it }, { running = it }) }
      })
      RowDivider()
      ActionRow("Find UPnP devices (4 seconds)", tone = ActionTone.PRIMARY, enabled = !running, onClick = {
        running = true
        job = scope.launch { discoverUpnp(context, { result = it }, { running = it }) }
      })
      RowDivider()

      if (running) {
        // This row is shown only while running. It cancels the tracked job and writes a note so
        // that no partial discovery is shown as complete.
        ActionRow("Cancel network check", onClick = {
          job?.cancel()
          result = "The network check was cancelled. No complete discovery result was inferred."
        })
        RowDivider()
      }

      // This cancels any live check before leaving for settings. On API 29 (Q) and above it opens
      // the Wi-Fi panel; on older versions it opens the full Wi-Fi settings screen.
      ActionRow(
        "Open Android Wi-Fi settings",
        onClick = {
          job?.cancel()
          val action = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Settings.Panel.ACTION_WIFI
          } else {
            Settings.ACTION_WIFI_SETTINGS
          }
          runCatching { context.startActivity(Intent(action)) }
            .onFailure { result = "Android Wi-Fi settings could not be opened." }
        },
      )
    }
  }

  if (!network) {
    SettingsGroup(
      "Phone sensors",
      "Readings stay on this phone. A short check stops its listeners when finished or when you leave this page.",
    ) {
      // Any exception from the inventory is replaced with a fixed message, so the click always
      // produces result text.
      ActionRow("List available sensors", tone = ActionTone.PRIMARY, enabled = !running, onClick = {
        result = runCatching {
          PhoneSensors.inventory(context).summary(detailed = false)
        }.getOrElse { "Sensor inventory isn't available right now." }
      })
      RowDivider()
      // The label switches to "Reading sensors…" while any check runs. The inner !running test
      // repeats the enabled guard before setting running and launching.
      ActionRow(
        if (running) "Reading sensors…" else "Read sensors for two seconds",
        tone = ActionTone.PRIMARY,
        enabled = !running,
        onClick = {
          if (!running) {
            running = true
            job = scope.launch { readSensors(context, { result = it }, { running = it }) }
          }
        },
      )
    }
  }

  // One panel below all groups shows whichever action last wrote result.
  PhoneToolResult(result)

  SettingsGroup("Control and access") {
    // An empty title makes EmptyRow show only explanatory text.
    EmptyRow("", "Home Flora needs network access to check your network and home network. It makes no internet request unless you enter an address and test it.")
    RowDivider()
    EmptyRow("", "Use discovery, camera and microphone only while the related check is open. Home network checks reply only to devices that choose to reply.")
  }
}
