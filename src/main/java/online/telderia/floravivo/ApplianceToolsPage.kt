/*
 * Shows a page for running read-only status checks against a router or NAS at one private LAN IP
 * address, and for managing a CA certificate tied to that address and port. All actions share the
 * state held here: `working`, `job`, `caTarget` and `pendingCa`. `canAct` disables every action
 * while any of them is set, so at most one task or CA import is in progress through the buttons. A
 * CA import takes two steps: the document picker result is passed to `chooseCa`, which can set
 * `pendingCa`; that opens a fingerprint confirmation dialog, and only its confirm button launches
 * `confirmCa`. The helpers below validate the endpoint, bound the certificate read, and turn
 * result states into the text shown in `PhoneToolResult`.
 */
package online.telderia.floravivo

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import online.telderia.floravivo.network.NetworkEndpoint
import online.telderia.floravivo.network.connectors.ConnectorEndpointPolicy
import online.telderia.floravivo.network.connectors.ConnectorProduct
import online.telderia.floravivo.network.connectors.ConnectorSetupPlans
import online.telderia.floravivo.network.connectors.ConnectorState
import online.telderia.floravivo.network.connectors.EndpointCaCertificates
import online.telderia.floravivo.network.connectors.EndpointCaState
import online.telderia.floravivo.network.connectors.EndpointCaStore
import online.telderia.floravivo.network.connectors.OpenWrtObservation
import online.telderia.floravivo.network.connectors.OpenWrtSession
import online.telderia.floravivo.network.connectors.SynologyObservation

@Composable
fun ApplianceToolsPage() {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    // The store is keyed on the application context, so it is created once and kept across
    // recompositions rather than being rebuilt with each activity context.
    val store = remember(context.applicationContext) { EndpointCaStore(context.applicationContext) }
    var product by remember { mutableStateOf(ConnectorProduct.OPENWRT) }
    var host by remember { mutableStateOf("") }
    var port by remember { mutableStateOf("443") }
    var sessionText by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var working by remember { mutableStateOf(false) }
    // Only the most recently launched coroutine is kept here, because each launch overwrites it;
    // cancel and cleanup act on that latest job.
    var job by remember { mutableStateOf<Job?>(null) }
    // The picker callback receives only a URI, so the endpoint chosen when the picker opened is
    // kept here until the result arrives.
    var caTarget by remember { mutableStateOf<NetworkEndpoint?>(null) }
    var pendingCa by remember { mutableStateOf<PendingApplianceCa?>(null) }
    // Every button except "Cancel current check" is gated on this, so no new check or CA action
    // can start while a job runs, a pick is pending or a confirmation dialog is open.
    val canAct = !working && caTarget == null && pendingCa == null
    // `caTarget` is read and cleared before the URI is checked, so a cancelled pick (null URI)
    // also releases the `canAct` lock.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val endpoint = caTarget
        caTarget = null
        if (uri != null && endpoint != null) {
            working = true
            job = scope.launch { chooseCa(context, uri, store, endpoint, { pendingCa = it }, { message = it }) { working = it } }
        }
    }
    // Keyed on the lifecycle, so the observer is moved if the owner changes and is removed when
    // the page leaves composition.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                job?.cancel()
                sessionText = ""
                pendingCa = null
            }
        }
        lifecycle.addObserver(observer)
        // Leaving composition also clears `caTarget`, because no picker result can be handled
        // after this point.
        onDispose {
            lifecycle.removeObserver(observer)
            job?.cancel()
            sessionText = ""
            pendingCa = null
            caTarget = null
        }
    }

    SettingsGroup(
        "Router and NAS",
        "These checks only read the device you select on the current Wi-Fi or Ethernet LAN. They do not change settings, sign in with a password, scan addresses, or establish that a device is secure.") {
        // Switching product clears the session and message, so an OpenWrt session is never carried
        // into a check of another product.
        ConnectorProduct.entries.forEach { option ->
            ActionRow((if (product == option) "Selected: " else "Choose ") + applianceName(option), enabled = canAct) {
                product = option
                sessionText = ""
                message = ""
            }
        }
        // This only caps the length. Whether the text is a private IP literal is decided by
        // `endpoint()` when a button is pressed.
        OutlinedTextField(host, { if (it.length <= 253) { host = it; message = "" } }, Modifier.fillMaxWidth().padding(16.dp), enabled = canAct, label = { Text("Private LAN IP address") }, singleLine = true, colors = fieldColors())
        // Input is limited to at most five digits, so "70000" can be typed here; range checking is
        // left to `endpoint()`.
        OutlinedTextField(port, { if (it.length <= 5 && it.all(Char::isDigit)) { port = it; message = "" } }, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), enabled = canAct, label = { Text("HTTPS port") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), colors = fieldColors())
        if (product == ConnectorProduct.OPENWRT) {
            // Edits that exceed 32 characters or contain a non-hex character are dropped, not
            // truncated. Accepted text is stored in lowercase, so "AB" is kept as "ab".
            OutlinedTextField(sessionText, { value ->
                if (value.length <= 32 && value.all { it in "0123456789abcdefABCDEF" }) {
                    sessionText = value.lowercase()
                }
            }, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), enabled = canAct, label = { Text("OpenWrt session (optional)") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password), colors = fieldColors())
            EmptyRow("Session stays local", "Use an already provisioned 32-character session with access only to system.board and network.interface.dump. This field is cleared after a check or when you leave. It is not saved or sent to chat.")
        }
        ActionRow(if (working) "Working…" else when (product) {
            ConnectorProduct.OPENWRT -> "Read board and interface status"
            ConnectorProduct.SYNOLOGY_DSM -> "Read advertised API capabilities"
            ConnectorProduct.TRUENAS -> "Show TrueNAS setup guidance"
        }, tone = ActionTone.PRIMARY, enabled = canAct) {
            // For TrueNAS, this returns before endpoint parsing, so nothing is launched and no
            // network access is made.
            if (product == ConnectorProduct.TRUENAS) {
                message = "TrueNAS is guided setup only. No TrueNAS connection or sign-in was attempted. Follow the checklist below using your appliance's own administration interface."
                return@ActionRow
            }
            val endpoint = endpoint(host, port) ?: run {
                message = "Enter one literal private LAN IP address and HTTPS port from 1 to 65535. Host names, URLs, public addresses and HTTP are not used here."
                return@ActionRow
            }
            // The product is captured now, so a later selection change cannot alter the check that
            // has already been launched.
            val selected = product
            // The session is copied into a char array and the field is cleared before parsing, so
            // the field is empty whether parsing succeeds, fails or throws.
            val rawSession = sessionText.toCharArray()
            sessionText = ""
            // The session characters are wiped as soon as they have been parsed.
            val session = try {
                rawSession.takeIf { it.isNotEmpty() }?.let { OpenWrtSession.parse(it) }
            } finally {
                // Filling with NUL keeps the array length. Because of that, the `isNotEmpty()`
                // test below still shows whether anything was typed.
                rawSession.fill('\u0000')
            }
            // A typed but unparsable session stops the check, while an empty field goes ahead with
            // a null session.
            if (selected == ConnectorProduct.OPENWRT && rawSession.isNotEmpty() && session == null) {
                message = "The optional session must contain exactly 32 hexadecimal characters."
                return@ActionRow
            }
            working = true
            job = scope.launch { checkAppliance(context, endpoint, store, selected, session, { message = it }) { working = it } }
        }
        // This is enabled only while `working` is true, and it cancels only the job most recently
        // stored in `job`.
        ActionRow("Cancel current check", enabled = working) {
            job?.cancel()
            message = "Check cancelled. No further read was requested."
        }
    }

    SettingsGroup(
        "Certificate trust for this endpoint",
        "Use the appliance's trusted administration or recovery route to obtain its CA and verify the fingerprint. Trusting a CA does not fix a server certificate missing this exact IP address in its subject alternative name.") {
        ActionRow("Choose a CA certificate…", enabled = canAct) {
            val endpoint = endpoint(host, port) ?: run {
                message = "Enter one literal private LAN IP address and HTTPS port from 1 to 65535. Host names, URLs, public addresses and HTTP are not used here."
                return@ActionRow
            }
            message = ""
            // Setting this before launching disables the other actions until the picker callback
            // or the catch below clears it.
            caTarget = endpoint
            // If the picker cannot be launched, `caTarget` is reset here; otherwise `canAct` would
            // stay false and every action would remain disabled.
            try {
                picker.launch(
                    arrayOf(
                        "application/x-x509-ca-cert",
                        "application/pkix-cert",
                        "application/x-pem-file",
                        "application/octet-stream",
                        "text/plain"))
            } catch (_: Exception) {
                caTarget = null
                message = "Android's document picker could not be opened."
            }
        }
        ActionRow("Inspect saved CA", enabled = canAct) {
            val endpoint = endpoint(host, port) ?: run {
                message = "Enter one literal private LAN IP address and HTTPS port from 1 to 65535. Host names, URLs, public addresses and HTTP are not used here."
                return@ActionRow
            }
            working = true
            job = scope.launch { inspectCa(endpoint, store, { message = it }) { working = it } }
        }
        ActionRow("Remove this endpoint's CA", tone = ActionTone.DANGER, enabled = canAct) {
            val endpoint = endpoint(host, port) ?: run {
                message = "Enter one literal private LAN IP address and HTTPS port from 1 to 65535. Host names, URLs, public addresses and HTTP are not used here."
                return@ActionRow
            }
            working = true
            job = scope.launch { removeCa(endpoint, store, { message = it }) { working = it } }
        }
    }

    PhoneToolResult(message)

    // The plan is looked up again on each recomposition, so the checklist always follows the
    // selected product.
    val plan = ConnectorSetupPlans.forProduct(product)
    SettingsGroup(
        "${applianceName(product)} setup checklist",
        "Guidance only. No step is marked verified merely because it appears here. Make changes only in the device's own administration interface after checking backup and recovery.") {
        // The step heading is built from the enum name: an id `A_B` at index 0 is shown as "1. a
        // b".
        plan.steps.forEachIndexed { index, step ->
            EmptyRow("${index + 1}. ${step.id.name.lowercase().replace('_', ' ')}", step.instruction)
        }
    }

    // The dialog is shown whenever `pendingCa` is non-null. The confirm button clears it before
    // launching `confirmCa`, which closes the dialog and sets `working` so `canAct` stays false.
    // Both dismiss routes clear it and report that no trust was added.
    pendingCa?.let { confirmation ->
        AlertDialog(
            onDismissRequest = { pendingCa = null; message = "CA import cancelled. No trust was added." },
            confirmButton = {
                TextButton(onClick = {
                    pendingCa = null
                    working = true
                    job = scope.launch { confirmCa(confirmation, store, { message = it }) { working = it } }
                }) { Text("Trust this CA") }
            },
            dismissButton = { TextButton(onClick = { pendingCa = null; message = "CA import cancelled. No trust was added." }) { Text("Cancel") } },
            title = { Text("Confirm CA fingerprint") },
            text = {
                Text(
                    "Endpoint: ${confirmation.endpoint.host}:${confirmation.endpoint.port}\n\n" +
                        "SHA-256 (DER):\n${confirmation.fingerprint}\n\n" +
                        "Valid until: ${confirmation.validUntilMillis?.let(Instant::ofEpochMilli)?.toString() ?: "unavailable"}\n\n" +
                        "Compare the full fingerprint with the CA obtained through your trusted appliance administration route. This grants endpoint-only CA trust. Normal certificate and IP identity checks still apply.")
            })
    }
}

/**
 * An empty or non-numeric port becomes 0 before it reaches `NetworkEndpoint.parse`. A parsed
 * endpoint is returned only if `ConnectorEndpointPolicy.isPrivateLiteral` accepts it; otherwise
 * the result is null.
 */
private fun endpoint(host: String, portText: String): NetworkEndpoint? =
    portText.toIntOrNull()
        .let { NetworkEndpoint.parse(host, it ?: 0) }
        ?.takeIf(ConnectorEndpointPolicy::isPrivateLiteral)

// Reads at most 64 KiB and fails if the stream holds more.
internal fun readApplianceCa(input: InputStream, checkpoint: () -> Unit = {}): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(4096)
    // The loop may go one byte past the limit. That lets it detect an oversized stream without
    // reading the rest of it.
    while (output.size() <= EndpointCaCertificates.MAX_INPUT_BYTES) {
        // This runs before every read, so a caller can stop a long read by throwing from it.
        checkpoint()
        // Each request is capped at the bytes left before 65537. For a stream of exactly 65536
        // bytes, the last request is for 1 byte, gets -1 and breaks. For a longer stream, the
        // extra byte is read, the size becomes 65537, and the loop ends.
        val read = input.read(buffer, 0, minOf(buffer.size, EndpointCaCertificates.MAX_INPUT_BYTES + 1 - output.size()))
        if (read < 0) break
        // A zero-byte read from a non-empty request would make the loop spin without progress, so
        // it is treated as a failure.
        require(read > 0)
        output.write(buffer, 0, read)
    }
    // This throws `IllegalArgumentException` only when the 65537th byte was read, which marks the
    // input as over the limit.
    require(output.size() <= EndpointCaCertificates.MAX_INPUT_BYTES)
    return output.toByteArray()
}

private fun applianceName(product: ConnectorProduct): String = when (product) {
    ConnectorProduct.OPENWRT -> "OpenWrt"
    ConnectorProduct.SYNOLOGY_DSM -> "Synology DSM"
    ConnectorProduct.TRUENAS -> "TrueNAS"
}

/**
 * Turns each CA store state into the message shown to the user. `CONFIRMATION_REQUIRED` and
 * `FINGERPRINT_MISMATCH` share one message, because in both cases no trust was added.
 */
internal fun caExplanation(state: EndpointCaState): String = when (state) {
    EndpointCaState.AVAILABLE -> "The endpoint-only CA was enrolled and read back successfully."
    EndpointCaState.NONE -> "No CA enrollment is saved; ordinary Android system trust applies to future checks."
    EndpointCaState.EXPIRED -> "The CA has expired. Choose a currently valid CA from the trusted appliance administration route."
    EndpointCaState.NOT_YET_VALID -> "The CA is not valid yet. Check the phone clock and the appliance's CA."
    EndpointCaState.NOT_A_CA -> "This is not a certificate-authority certificate. A self-signed server leaf is not accepted as a CA."
    EndpointCaState.TOO_LARGE -> "The certificate exceeds the 64 KiB limit."
    EndpointCaState.CONFIRMATION_REQUIRED, EndpointCaState.FINGERPRINT_MISMATCH -> "The fingerprint was not confirmed or did not match; no trust was added."
    EndpointCaState.INVALID_ENDPOINT -> "The endpoint is not an exact private HTTPS address, or its saved binding differs."
    EndpointCaState.INVALID_CERTIFICATE -> "One valid X.509 CA certificate in DER or PEM is required; bundles and malformed records are refused."
    EndpointCaState.STORAGE_UNAVAILABLE -> "Local CA storage could not be verified. Do not assume import or removal succeeded."
}

/**
 * States not listed fall through to the `else` branch. There the enum name is shown in lowercase
 * with spaces, so a state named `X_Y` appears as "x y".
 */
private fun connectorExplanation(state: ConnectorState): String = when (state) {
    ConnectorState.AVAILABLE -> "The requested reads completed. Device security and configuration were not assessed."
    ConnectorState.PARTIAL -> "Only part of the requested status could be read."
    ConnectorState.AUTHENTICATION_REQUIRED -> "The device requires a valid session for this read. No password sign-in was attempted."
    ConnectorState.ACCESS_DENIED -> "The device refused the read. Check the read-only account or session ACL in its administration interface."
    ConnectorState.CERTIFICATE_PROBLEM -> "Certificate verification could not be completed. Check the selected IP SAN, validity, chain and any enrolled CA. Verification was not bypassed."
    ConnectorState.TLS_FAILED -> "TLS could not be established; check the appliance's HTTPS configuration."
    ConnectorState.OUTSIDE_SELECTED_LAN -> "The endpoint is outside the selected current non-VPN Wi-Fi/Ethernet LAN. No connection was allowed."
    ConnectorState.NETWORK_UNAVAILABLE -> "The selected network is unavailable. Join the intended LAN and try again."
    ConnectorState.PERMISSION_DENIED -> "Android denied the requested network access."
    ConnectorState.UNSUPPORTED -> "This endpoint or protocol is unsupported by this read-only adapter. This is not evidence of insecurity."
    else -> "The read did not complete within its limits (${state.name.lowercase().replace('_', ' ')}). No successful setup or security finding was inferred."
}

/**
 * The text starts with the overall state. Model and firmware are added only when the board and
 * each field are present.
 */
internal fun openWrtText(read: OpenWrtObservation): String = buildString {
    append(connectorExplanation(read.state))
    read.board?.let { board ->
        board.model?.localDisplay?.let { append(" Model: $it.") }
        board.release?.localDisplay?.let { append(" Firmware: $it.") }
    }
    if (read.interfaces.isNotEmpty()) {
        append(" Interfaces: ")
        // At most 16 interfaces are listed. An unknown link state (`up == null`) is shown as
        // "unknown" rather than being left out.
        append(read.interfaces.take(16).joinToString("; ") { "${it.name.localDisplay}: ${when(it.up){true->"up";false->"down";null->"unknown"}}" })
        append('.')
    }
    // A separate interface read result is added only when one exists and did not succeed, so a
    // fully successful read does not repeat the availability text.
    if (read.interfaceReadState != null && read.interfaceReadState != ConnectorState.AVAILABLE) {
        append(" Interface read: ").append(connectorExplanation(read.interfaceReadState))
    }
    append(" Device labels are unverified metadata and stay in this local page.")
}

/**
 * Capabilities are listed only when the state is `AVAILABLE`, each as "api vMin–Max". An empty
 * list is shown as "none of the requested APIs", not left blank.
 */
internal fun synologyText(read: SynologyObservation): String = buildString {
    append(connectorExplanation(read.state))
    if (read.state == ConnectorState.AVAILABLE) {
        append(" Advertised capabilities: ")
        append(read.capabilities.joinToString("; ") { "${it.api} v${it.minimumVersion}–${it.maximumVersion}" }.ifEmpty { "none of the requested APIs" })
        append(". No files or shares were read.")
    }
}
