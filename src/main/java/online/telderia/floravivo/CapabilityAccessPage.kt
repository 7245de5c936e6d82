/*
 * Renders a Compose settings page that lists what Android reports for each capability (hardware,
 * permission, setting, operation readiness) and offers the matching way to change it. One integer,
 * revision, drives every refresh: launcher results, resume, the refresh button and each
 * sensor-check step bump it, and the LaunchedEffect keyed on it rebuilds the rows from
 * AndroidCapabilityInventory using the current service and sensor observations. The permissionBusy
 * and sensorBusy flags disable every action while a permission request, settings screen or sensor
 * check is in flight. The lifecycle observer clears those flags on resume and cancels the sensor
 * check on stop or disposal.
 */
package online.telderia.floravivo

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import online.telderia.floravivo.capabilities.AccessState
import online.telderia.floravivo.capabilities.AndroidCapabilityInventory
import online.telderia.floravivo.capabilities.AppAccessObservations
import online.telderia.floravivo.capabilities.CapabilityAccess
import online.telderia.floravivo.capabilities.CapabilityId
import online.telderia.floravivo.capabilities.CapabilitySetup
import online.telderia.floravivo.capabilities.CapabilitySetupIntents
import online.telderia.floravivo.hands.FloraHands
import online.telderia.floravivo.hands.ServiceAccess
import online.telderia.floravivo.hands.ServiceKind
import online.telderia.floravivo.inbox.FloraInbox
import online.telderia.floravivo.senses.PhoneSensors

@Composable
fun CapabilityAccessPage() {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    // Only changes matter here, not the value; each increment restarts the LaunchedEffect below.
    var revision by remember { mutableIntStateOf(0) }
    var rows by remember { mutableStateOf(emptyList<CapabilityAccess>()) }
    // This exact text is compared by string equality in the LaunchedEffect, so editing it here
    // means editing that comparison too.
    var message by remember { mutableStateOf("Access facts are being refreshed.") }
    var permissionBusy by remember { mutableStateOf(false) }
    // Kept so the cancel button, ON_STOP and disposal can all stop the same running sensor check.
    var sensorJob by remember { mutableStateOf<Job?>(null) }
    var sensorBusy by remember { mutableStateOf(false) }
    // Null means no sensor result belongs to the current snapshot; every path except a finished
    // check resets it, so an earlier reading is never reported as current.
    var sensorReady by remember { mutableStateOf<Boolean?>(null) }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        permissionBusy = false
        // Permission choices can change what the sensor check would find, so the previous result
        // is dropped.
        sensorReady = null
        // An empty result map means no choices came back from the request.
        message = if (result.isEmpty()) {
            "No permission change was confirmed. Access facts were refreshed."
        } else {
            "Android returned your permission choices. Access and operation readiness are checked separately."
        }
        revision += 1
    }
    val settingsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        permissionBusy = false
        sensorReady = null
        revision += 1
        message = "Returned from Android settings. Access facts were refreshed."
    }
    // Keyed on lifecycle, so the observer is removed and added again if the owner's lifecycle
    // changes.
    DisposableEffect(lifecycle) {
        // On resume, clear the busy state and re-read access facts; on stop, cancel any sensor check.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                permissionBusy = false
                sensorReady = null
                revision += 1
            }
            // Cancelling the job runs the check's CancellationException branch, which resets
            // sensorReady and, in finally, sensorBusy.
            if (event == Lifecycle.Event.ON_STOP) sensorJob?.cancel()
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            sensorJob?.cancel()
        }
    }
    // When revision changes again, Compose cancels the running block and starts a new one, so the
    // latest observations win.
    LaunchedEffect(revision) {
        val observations = AppAccessObservations(
            handsConnected = FloraHands.instance != null,
            inboxConnected = FloraInbox.instance != null,
            ordinarySensorsReady = sensorReady
        )
        val inventory = runCatching {
            AndroidCapabilityInventory.read(
                context,
                observations
            )
        }
        // A failed read empties the list so no group from an earlier snapshot stays on screen.
        rows = inventory.getOrElse { emptyList() }
        // On success only the initial placeholder is replaced; a message set by a launcher or
        // button is kept. For example, after returning from settings, "Returned from Android
        // settings…" survives the refresh.
        if (inventory.isFailure) {
            message = "Android access facts could not be refreshed. No access result was inferred."
        } else if (
            message == "Access facts are being refreshed."
        ) {
            message = "Access facts refreshed. Hardware and permission do not confirm operation readiness."
        }
    }

    SettingsGroup(
        "Access on this phone",
        "A permission or hardware flag is not proof an operation worked. Camera and microphone readiness remain unverified here until an actual app operation supplies a result."
    ) {
        EmptyRow(
            "Your choices stay in Android",
            "Opening or refreshing this page does not grant permissions, turn on a sensor or scan for devices."
        )
        RowDivider()
        // Disabled while a permission request or sensor check runs, so a refresh cannot race the
        // pending result.
        ActionRow(
            "Refresh access facts",
            "Check build, hardware, permissions and settings again.",
            ActionTone.PRIMARY,
            enabled = !permissionBusy && !sensorBusy
        ) {
            // Clearing this first keeps the new snapshot from reusing an earlier sensor result.
            sensorReady = null
            revision++
            message = "Access facts were refreshed. No sensor check was started."
        }
        // The cancel action appears only while a check runs and is the only action enabled then.
        if (sensorBusy) {
            RowDivider()
            ActionRow("Cancel sensor check", "Stops this page's short local check.") {
                sensorJob?.cancel()
            }
        }
        // A polite live region, so accessibility services announce each new message without
        // interrupting.
        Text(
            message,
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .semantics { liveRegion = LiveRegionMode.Polite },
            color = Kit.muted,
            fontSize = 14.sp,
            lineHeight = 20.sp
        )
    }

    // One group per capability, in the order the inventory returned them.
    rows.forEach { access ->
        SettingsGroup(access.title, access.detail) {
            EmptyRow(
                accessLabel(access.state),
                evidenceDescription(access)
            )
            // The setup kind picks the single action offered; Unavailable shows only the status
            // row.
            when (val setup = access.setup) {
                is CapabilitySetup.RuntimePermissions -> {
                    RowDivider()
                    ActionRow(
                        "Review ${access.title.lowercase()} permissions",
                        "Android asks you to choose. You can decline.",
                        enabled = !permissionBusy && !sensorBusy
                    ) {
                        // Set before launching so a second tap is blocked; the result callback or
                        // the next resume clears it.
                        permissionBusy = true
                        // If launching throws, no result callback will arrive, so the busy flag is
                        // cleared right here.
                        runCatching { permissionLauncher.launch(setup.permissions.toTypedArray()) }
                            .onFailure {
                                permissionBusy = false
                                message = "Android could not open that permission request. Review this app's permissions in Android settings."
                            }
                    }
                }

                is CapabilitySetup.SystemSettings -> {
                    RowDivider()
                    ActionRow(
                        settingsLabel(setup.destination),
                        "Opens Android's own controls; nothing is changed automatically.",
                        enabled = !permissionBusy && !sensorBusy
                    ) {
                        // Hands and Inbox access go through the in-app disclosure while it is still required.
                        val serviceKind = when (setup.destination) {
                            CapabilitySetup.Destination.ACCESSIBILITY -> ServiceKind.HANDS
                            CapabilitySetup.Destination.NOTIFICATION_ACCESS -> ServiceKind.INBOX
                            else -> null
                        }
                        // While the disclosure is required, Hands and Inbox go to
                        // ServiceAccess.request instead of settings; this path does not set the
                        // busy flag.
                        if (serviceKind != null && ServiceAccess.disclosureRequired()) {
                            ServiceAccess.request(context, serviceKind)
                            return@ActionRow
                        }
                        // Null means no settings screen for this destination exists on the device.
                        val intent = CapabilitySetupIntents.create(context, setup)
                        if (intent == null) {
                            message = "That Android settings screen is not available on this device."
                        } else {
                            // Clear FLAG_ACTIVITY_NEW_TASK so the settings screen reports back to this launcher.
                            runCatching {
                                // Set inside runCatching so a failed launch falls into onFailure,
                                // which clears it again.
                                permissionBusy = true
                                // Only that one bit is removed: flags NEW_TASK | CLEAR_TOP become
                                // CLEAR_TOP.
                                intent.flags = intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK.inv()
                                settingsLauncher.launch(intent)
                            }
                                .onFailure {
                                    permissionBusy = false
                                    message = "Android could not open that settings screen. No access was changed by this page."
                                }
                        }
                    }
                }

                is CapabilitySetup.InAppAction -> if (setup.capability == CapabilityId.ORDINARY_SENSORS) {
                    RowDivider()
                    ActionRow(
                        "Run a short sensor check",
                        "Collects ordinary local readings for two seconds, then removes its listeners.",
                        enabled = !permissionBusy && !sensorBusy
                    ) {
                        // Marks readiness unknown and refreshes, so the rows show no old sensor
                        // result while the check runs.
                        sensorBusy = true
                        sensorReady = null
                        revision++
                        message = "Checking ordinary local sensors for two seconds…"
                        // The job is stored so cancel, ON_STOP and disposal can stop it.
                        sensorJob = scope.launch {
                            try {
                                val report = PhoneSensors.sample(context)
                                // True if at least one reading is usable; false if none is,
                                // including when there are no readings.
                                sensorReady = report.readings.any { it.usable }
                                message = report.summary(true)
                                // Bumped after sensorReady is set, so the refresh builds its
                                // observations from the new result.
                                revision++
                            } catch (error: CancellationException) {
                                sensorReady = null
                                revision++
                                message = "The short sensor check was cancelled. No current reading was inferred."
                                // Rethrown so the coroutine still ends as cancelled rather than as
                                // completed.
                                throw error
                            } catch (_: Exception) {
                                sensorReady = null
                                revision++
                                message = "The short sensor check could not finish. No usable reading was inferred."
                            } finally {
                                // Runs on success, cancellation and failure alike, so the actions
                                // are always enabled again.
                                sensorBusy = false
                            }
                        }
                    }
                }

                is CapabilitySetup.Unavailable -> Unit
            }
        }
    }
}

/**
 * Exhaustive when: adding an AccessState will not compile until it has a label here.
 */
private fun accessLabel(state: AccessState): String =
    when (state) {
        AccessState.HARDWARE_ABSENT -> "Required hardware not reported"
        AccessState.BUILD_NOT_INCLUDED -> "Not included in this version"
        AccessState.PERMISSION_NEEDED -> "Android permission needed"
        AccessState.USER_DISABLED -> "Switched off or not selected"
        AccessState.AVAILABLE -> "Access ready for the stated check"
        AccessState.UNKNOWN -> "Access or readiness not verified"
    }

/**
 * Builds one line from the four evidence facts. For example, hardware true, permission null,
 * setting false and readiness null give "Hardware: reported. Permission: unknown. Setting:
 * disabled. Operation readiness: unknown."
 */
private fun evidenceDescription(row: CapabilityAccess): String {
    // Null becomes "unknown" for every fact, so an unchecked value is never shown as a yes or a
    // no.
    fun fact(value: Boolean?, yes: String, no: String): String = when (value) {
        true -> yes
        false -> no
        null -> "unknown"
    }

    return buildString {
        append("Hardware: ")
        append(fact(row.evidence.hardwarePresent, "reported", "absent"))
        append(". Permission: ")
        append(fact(row.evidence.permissionGranted, "access gate met", "not granted"))
        append(". Setting: ")
        append(fact(row.evidence.userEnabled, "enabled", "disabled"))
        append(". Operation readiness: ")
        append(fact(row.evidence.operationReady, "observed for this snapshot", "not ready"))
        append('.')
    }
}

/**
 * Exhaustive when over destinations; each new destination needs its own button label.
 */
private fun settingsLabel(destination: CapabilitySetup.Destination): String =
    when (destination) {
        CapabilitySetup.Destination.ACCESSIBILITY -> "Open Android accessibility settings"
        CapabilitySetup.Destination.NOTIFICATION_ACCESS -> "Open Android notification access"
        CapabilitySetup.Destination.APP_PERMISSIONS -> "Open this app's Android permissions"
        CapabilitySetup.Destination.LOCATION -> "Open Android location settings"
        CapabilitySetup.Destination.NOTIFICATIONS -> "Open this app's notification settings"
        CapabilitySetup.Destination.ASSISTANT -> "Choose a default assistant"
    }
