/*
 * Builds the update section of a settings screen in Compose. UpdateRows asks an UpdateReadiness
 * whether an update session is ready. If it is not, only the private feed rows are shown, already
 * open. If it is, UpdateReadyRows turns UpdateSession.state into one block of rows per state,
 * polls FloraUpdate.lastStatus while shown, and sends check and download actions through
 * UpdateSession.request. PrivateFeedRows reads and writes the feed through PrivateUpdateStore.
 * Both paths get readiness::feedChanged, so saving or removing a feed is reported back to the
 * gate.
 */
package online.telderia.floravivo.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation

import kotlinx.coroutines.delay

import online.telderia.floravivo.ActionRow
import online.telderia.floravivo.ActionTone
import online.telderia.floravivo.InfoRow
import online.telderia.floravivo.Kit
import online.telderia.floravivo.RowDivider
import online.telderia.floravivo.StatusRow
import online.telderia.floravivo.Tone
import online.telderia.floravivo.ToggleRow
import online.telderia.floravivo.resumeTick

/**
 * Divides by 1E06, so these are decimal megabytes, and rounds to the nearest whole number:
 * 15,600,000 bytes gives 15.6, which becomes "16 MB", and anything under 500,000 bytes shows as "0
 * MB".
 */
private fun mb(bytes: Long) = "%d MB".format(Math.round(bytes / 1E06))

@Composable
fun UpdateRows() {
    val context = LocalContext.current
    // remember keeps one UpdateReadiness across recompositions; the readiness check is handed over
    // as a lambda, not run here.
    val readiness = remember { UpdateReadiness { UpdateSession.ready(context) } }

    UpdateRowsGate(
        readiness = readiness,
        notReady = { onFeedChanged -> PrivateFeedRows(startOpen = true, onFeedChanged = onFeedChanged) }
    ) {
        UpdateReadyRows(onFeedChanged = readiness::feedChanged)
    }
}

@Composable
fun UpdateRowsGate(
    readiness: UpdateReadiness,
    notReady: @Composable (() -> Unit) -> Unit,
    content: @Composable () -> Unit
) {
    // Picks a branch on each composition; notReady gets the same feedChanged callback that the
    // ready content uses.
    if (readiness.ready) content() else notReady(readiness::feedChanged)
}

private fun checkForUpdates(context: Context) {
    UpdateSession.request(context)
}

private fun downloadAndInstall(context: Context, @Suppress("UNUSED_PARAMETER") release: FloraUpdate.Release) {
    // Differs from checkForUpdates only by the true argument passed to UpdateSession.request; the
    // release itself is not passed on.
    UpdateSession.request(context, true)
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun UpdateReadyRows(onFeedChanged: () -> Unit) {
    val context = LocalContext.current
    // The tick is used as the remember key for canInstall below, so each resume forces a fresh
    // permission read.
    val resume = resumeTick()
    val ui by UpdateSession.state.collectAsState()

    // Re-read whenever the screen resumes, since the user may have just granted the permission.
    val canInstall = remember(resume) { context.packageManager.canRequestPackageInstalls() }
    // What the installer said last, polled while these rows are shown.
    var installerSays by remember { mutableStateOf(FloraUpdate.lastStatus) }
    // Runs once per entry into composition: recover() comes first, so the Idle test sees the state
    // after any recovery.
    LaunchedEffect(Unit) {
        UpdateSession.recover(context)
        if (ui == UpdateUi.Idle) {
            UpdateNotice.requestFromHelp(context)
        }
        // Copies FloraUpdate.lastStatus into Compose state every 700 ms so the Installing rows
        // follow the installer; the loop ends only when this coroutine is cancelled as the rows
        // leave composition.
        while (true) {
            installerSays = FloraUpdate.lastStatus
            delay(700)
        }
    }

    // Read from UpdateNotice once; each toggle updates both the local state and the stored
    // setting.
    var auto by remember { mutableStateOf(UpdateNotice.autoCheckEnabled(context)) }
    ToggleRow(
        "Check for updates automatically",
        "When Flora opens she asks updates.example whether a newer version exists, at most every 6 hours. That server then sees your IP address, the time and the app\u2019s web-client name. It is not told which version you have, or anything you say. Off: Flora only checks when you ask.",
        auto,
        onCheckedChange = {
            auto = it
            UpdateNotice.setAutoCheck(context, it)
        }
    )

    RowDivider()

    // Attached to the Column below, so bringIntoView scrolls the whole state block, not a single
    // row.
    val scrollRequester = remember { BringIntoViewRequester() }
    // Scroll the result into view whenever the state changes, except to idle or checking.
    LaunchedEffect(ui) {
        // Keyed on ui, so each new state cancels a pending scroll from the previous one before its
        // 150 ms delay ends.
        if (ui == UpdateUi.Idle || ui == UpdateUi.Checking) return@LaunchedEffect

        // Give the new rows a moment to be laid out first.
        delay(150)
        scrollRequester.bringIntoView()
    }

    // Only an actual answer (up to date or available) counts as a completed check.
    LaunchedEffect(ui) {
        if (ui is UpdateUi.UpToDate || ui is UpdateUi.Available) {
            // Runs each time ui becomes a new UpToDate or Available value, so repeated answers are
            // each noted.
            UpdateNotice.noteChecked(context)
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth().bringIntoViewRequester(scrollRequester),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Copying ui into s lets the is-branches smart-cast, which a delegated property does not
        // allow.
        when (val s = ui) {
            UpdateUi.Idle -> {
                ActionRow(
                    "Check for updates", "From updates.example/flora",
                    tone = ActionTone.PRIMARY, onClick = { checkForUpdates(context) }
                )
            }
            UpdateUi.Checking -> {
                StatusRow("Checking for updates", false, "", "Asking the Flora download page\u2026", Tone.MUTED)
            }
            is UpdateUi.UpToDate -> {
                StatusRow("Up to date", true, "You have the newest Flora (${s.name})", "")
                RowDivider()
                ActionRow("Check again", onClick = { checkForUpdates(context) })
            }
            is UpdateUi.Available -> {
                val rel = s.release
                StatusRow(
                    "Version ${rel.versionName} is ready",
                    false,
                    "",
                    rel.notes.ifBlank { "A newer Flora is on the download page." },
                    Tone.WARN
                )
                RowDivider()
                // Without the install permission, the row opens the per-app "unknown sources"
                // settings screen; runCatching drops any failure to start it, and the resume tick
                // re-reads canInstall when the user returns.
                if (!canInstall) {
                    ActionRow(
                        "Allow Flora to install updates",
                        "Android asks once. Switch on \"Allow from this source\", then come back.",
                        tone = ActionTone.PRIMARY,
                        onClick = {
                            runCatching {
                                context.startActivity(
                                    Intent(
                                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:${context.packageName}")
                                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                )
                            }
                        }
                    )
                } else {
                    ActionRow(
                        "Download and install (${mb(rel.sizeBytes)})",
                        "Android asks you to confirm before it installs.",
                        tone = ActionTone.PRIMARY,
                        onClick = { downloadAndInstall(context, rel) }
                    )
                }
            }
            is UpdateUi.Downloading -> {
                // pct is shown as given, with no clamping or formatting.
                InfoRow("Downloading", "${s.pct} %", Kit.cyan)
            }
            UpdateUi.Installing -> {
                // The status counts as done only when installerSays is exactly "Updated". It is
                // WARN for any other non-blank text not starting with "Waiting", and MUTED
                // otherwise.
                StatusRow(
                    "Installing",
                    installerSays == "Updated",
                    "Updated — Flora restarts",
                    installerSays.ifBlank { "Opening Android’s installer…" },
                    if (installerSays.isNotBlank() && !installerSays.startsWith("Waiting")) Tone.WARN else Tone.MUTED
                )

                // True for a non-blank message that is neither "Updated" nor a "Waiting…" message:
                // for example, an error text gives true, while "", "Updated" or "Waiting for
                // Android" give false.
                val retryLast = installerSays.isNotBlank() &&
                    installerSays != "Updated" &&
                    !installerSays.startsWith("Waiting")
                // Read directly from FloraUpdate on each composition; changes appear when
                // something else, such as the 700 ms poll, recomposes.
                val confirmLast = FloraUpdate.pendingConfirmation != null ||
                    FloraUpdate.installerOutstanding

                if (confirmLast) {
                    RowDivider()
                    ActionRow(
                        "Confirm update",
                        "Continue in Android’s installer without downloading again.",
                        tone = ActionTone.PRIMARY,
                        onClick = {
                            if (!FloraUpdate.confirmPendingUpdate(context)) {
                                // The poll copies this text into installerSays within 700 ms,
                                // which makes retryLast true.
                                FloraUpdate.lastStatus =
                                    "Android’s update confirmation could not open. " +
                                    "Try again."
                            }
                        }
                    )
                }

                // Try again is hidden while a confirmation is pending; with installerOutstanding
                // true and no pending confirmation, both Confirm and Try again can show.
                if (FloraUpdate.pendingConfirmation == null && retryLast) {
                    RowDivider()
                    ActionRow(
                        "Try again",
                        tone = ActionTone.PRIMARY,
                        onClick = { checkForUpdates(context) }
                    )
                }
            }
            is UpdateUi.Failed -> {
                // retry only picks the tone and the button label; both labels run the same check.
                StatusRow(
                    "Updates", false, "", s.why,
                    if (s.retry) Tone.WARN else Tone.MUTED
                )
                RowDivider()
                ActionRow(
                    if (s.retry) "Try again" else "Check again",
                    tone = ActionTone.PRIMARY,
                    onClick = { checkForUpdates(context) }
                )
            }
        }
    }

    // Always appended after the state rows, closed, so the feed can still be changed when updates
    // work.
    PrivateFeedRows(startOpen = false, onFeedChanged = onFeedChanged)
}

@Composable
internal fun PrivateFeedRows(startOpen: Boolean, onFeedChanged: () -> Unit) {
    val context = LocalContext.current
    var showAdvanced by remember { mutableStateOf(startOpen) }
    // Current private feed state as the store reports it.
    var privateFeed by remember {
        // Each flag is read from a new PrivateUpdateStore once and then only re-read after a
        // successful save or disconnect.
        mutableStateOf(PrivateUpdateStore(context).feed)
    }
    var privateBroken by remember {
        mutableStateOf(PrivateUpdateStore(context).broken)
    }
    var privateLegacy by remember { mutableStateOf(PrivateUpdateStore(context).legacy) }
    var feedInput by remember { mutableStateOf("") }
    var tokenName by remember { mutableStateOf("") }
    var tokenInput by remember { mutableStateOf("") }
    var feedResult by remember { mutableStateOf("") }

    RowDivider()
    // Order matters: legacy wins over broken, broken over no feed, so a legacy store never shows a
    // host.
    val summary = when {
        privateLegacy -> "Private update feed: needs setting up again"
        privateBroken -> "Private update feed: unreadable"
        privateFeed == null -> "Private update feed"
        else -> "Private update feed: ${PrivateChannel.hostOf(privateFeed ?: "")}"
    }
    ActionRow(
        summary,
        when {
            privateLegacy ->
                "Updates are off. An earlier version saved access for a private feed but not its address. Type the feed address again (and the access name and key), or use the public feed."
            privateBroken ->
                "Updates are off because the saved feed could not be read. Type the address again, or use the public feed."
            privateFeed == null ->
                "Optional. Updates come from the public Flora feed unless you type your own."
            else ->
                "Updates come from this feed, not the public one."
        },
        onClick = { showAdvanced = !showAdvanced }
    )
    // Collapsed: nothing past the summary row is composed, but the typed inputs stay in their
    // remembered state.
    if (!showAdvanced) return

    // Each field caps its length (300, 40, 128 characters) and clears feedResult, so the default
    // help text comes back after any edit.
    OutlinedTextField(
        value = feedInput,
        onValueChange = {
            feedInput = it.take(300)
            feedResult = ""
        },
        label = { Text("Address") },
        singleLine = true
    )
    OutlinedTextField(
        value = tokenName,
        onValueChange = {
            tokenName = it.take(40)
            feedResult = ""
        },
        label = { Text("Access name") },
        singleLine = true
    )
    OutlinedTextField(
        value = tokenInput,
        onValueChange = {
            tokenInput = it.take(128)
            feedResult = ""
        },
        label = { Text("Access key") },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation()
    )
    // The subtitle shows the last save or disconnect result until an edit clears it.
    ActionRow(
        "Use this feed",
        feedResult.ifEmpty {
            "Saved encrypted on this device. It only downloads Flora updates; " +
                "it grants no phone, message or camera access."
        },
        onClick = {
            val ok = PrivateUpdateStore(context).configure(
                feedInput.trim(),
                tokenName.trim(),
                tokenInput.trim()
            )
            feedResult = if (ok) {
                "Saved. Check for updates again."
            } else {
                "Not saved. The address must be https and end in latest.json; " +
                    "give both access name and key, or neither."
            }
            if (ok) {
                // Inputs are cleared only on success; on failure they stay so the user can correct
                // them.
                tokenInput = ""
                feedInput = ""
                tokenName = ""
                // Re-read from the store instead of derived from the input, so the summary shows
                // what was actually saved.
                privateFeed = PrivateUpdateStore(context).feed
                privateBroken = PrivateUpdateStore(context).broken
                privateLegacy = PrivateUpdateStore(context).legacy

                // Lets the readiness gate re-check, which can switch from the not-ready layout to
                // the full rows.
                onFeedChanged()
            }
        }
    )
    // A legacy store alone does not show this row unless startOpen is true.
    if (privateFeed != null || privateBroken || startOpen) {
        RowDivider()
        ActionRow(
            "Use the public feed",
            "Forget the private feed address and its access.",
            onClick = {
                val removed = PrivateUpdateStore(context).disconnect()
                feedResult = if (removed) {
                    "Back on the public feed."
                } else {
                    "Could not change it. Try again."
                }
                if (removed) {
                    // The same re-read as after a save, so summary and row visibility follow the
                    // store.
                    privateFeed = PrivateUpdateStore(context).feed
                    privateBroken = PrivateUpdateStore(context).broken
                    privateLegacy = PrivateUpdateStore(context).legacy
                    onFeedChanged()
                }
            }
        )
    }
}
