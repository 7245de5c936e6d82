/*
 * Shows the settings group for the optional offline model and picks its rows from the downloader's
 * current ModelState. It collects the hub's flows for model state, test result, running operation
 * and the enabled flag, so any change to them redraws the group. Buttons call into
 * OfflineBrainHub. Two remembered flags only decide whether a confirmation dialog is shown.
 * Downloads go through the metered and start parameters, which default to the hub's own network
 * check and startDownload, so a caller can pass other functions.
 */
package online.telderia.floravivo.offline

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import online.telderia.floravivo.ActionRow
import online.telderia.floravivo.ActionTone
import online.telderia.floravivo.ConfirmDialog
import online.telderia.floravivo.InfoRow
import online.telderia.floravivo.Kit
import online.telderia.floravivo.ResultLine
import online.telderia.floravivo.RowDivider
import online.telderia.floravivo.SettingsGroup
import online.telderia.floravivo.ToggleRow

/**
 * Settings group for downloading, verifying, testing, enabling and deleting the
 * optional offline model.
 */
@Composable
fun OfflineBrainGroup(
    metered: () -> Boolean = OfflineBrainHub::onMeteredNetwork,
    start: () -> Unit = { OfflineBrainHub.startDownload() },
) {
    val hub = OfflineBrainHub
    val spec = hub.downloader.spec
    // collectAsState turns the hub's flow into Compose state, so every branch below reads the
    // latest emitted value and redraws when it changes.
    val state by hub.downloader.state.collectAsState()
    val result by hub.testResult.collectAsState()
    val operations by hub.operations.collectAsState()
    val enabled by hub.enabled.collectAsState()
    // remember keeps both dialog flags across recompositions only; they are not saved when the
    // activity is recreated.
    val confirmOnMetered = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    // The size in all texts comes from the spec's expected byte count, not from the file on disk.
    val size = ModelMath.gigabytes(spec.sizeBytes)

    SettingsGroup(
        title = "Offline brain (optional)",
        detail = "Lets her keep chatting when there is no internet. It is a large " +
            "download ($size, ${spec.label}), stored on this phone only; no AI key is " +
            "needed for offline chat. You can use your own online key instead. " +
            "Offline answers are simpler, and she cannot look at pictures or look " +
            "things up offline.",
    ) {
        when (val current = state) {
            is ModelState.Absent -> when {
                // Any saved bytes turn the first button into Resume. For example, 0 bytes shows
                // "Download offline brain", while 1 or more shows "Resume download" with the saved
                // amount.
                current.partialBytes > 0L -> {
                    // On a metered network the click only raises the dialog flag, and start runs
                    // later from the dialog's confirm button. Otherwise it starts at once.
                    ActionRow(
                        "Resume download",
                        "${ModelMath.gigabytes(current.partialBytes)} of $size already saved. Wi-Fi recommended.",
                        tone = ActionTone.PRIMARY,
                        enabled = !operations.busy,
                    ) { if (metered()) confirmOnMetered.value = true else start() }
                    RowDivider()
                    // This discard calls deleteModel directly and does not go through the delete
                    // confirmation dialog.
                    ActionRow(
                        "Discard the partial download",
                        tone = ActionTone.DANGER,
                        enabled = !operations.busy,
                    ) { hub.deleteModel() }
                }
                else -> ActionRow(
                    "Download offline brain",
                    "About $size, Wi-Fi recommended. You can cancel and resume.",
                    tone = ActionTone.PRIMARY,
                    enabled = !operations.busy,
                ) { if (metered()) confirmOnMetered.value = true else start() }
            }
            is ModelState.Downloading -> {
                val percent = ModelMath.percent(current.doneBytes, current.totalBytes)
                // Divides by one million, giving decimal megabytes: 2_500_000 bytes per second
                // shows as "2.5". String.format uses the default locale, so the separator may be a
                // comma.
                val mbPerSec = String.format("%.1f", current.bytesPerSecond / 1_000_000.0)
                InfoRow(
                    "Downloading",
                    "$percent% · ${ModelMath.gigabytes(current.doneBytes)} of $size · $mbPerSec MB/s",
                )
                RowDivider()
                // This button has no enabled guard, so it stays usable while an operation is busy.
                ActionRow("Cancel (keeps what is saved so you can resume)") { hub.cancelDownload() }
            }
            is ModelState.Unverified -> {
                // The file exists but has not passed a checksum check, so chat cannot use it until
                // verifyExisting succeeds.
                InfoRow(
                    "Saved offline brain",
                    "${ModelMath.gigabytes(current.sizeBytes)} present. Its checksum has not been " +
                        "verified in this app session; it cannot answer yet.",
                )
                RowDivider()
                ActionRow(
                    "Verify saved offline brain",
                    "Reads the local file only. No download or internet is needed.",
                    tone = ActionTone.PRIMARY,
                    enabled = !operations.busy,
                ) { hub.verifyExisting() }
                RowDivider()
                ActionRow(
                    "Delete saved offline brain",
                    tone = ActionTone.DANGER,
                    enabled = !operations.busy,
                ) { confirmDelete.value = true }
            }
            is ModelState.Verifying -> InfoRow("Checking the file", "Comparing its checksum…")
            is ModelState.Failed -> {
                ResultLine(current.message, color = Kit.amber)
                RowDivider()
                // This checks the file on disk during composition, not through a flow. It is only
                // read again when something else causes a recomposition.
                if (hub.downloader.modelFile.isFile) {
                    // If the complete file survived, offer verification rather than a
                    // new download.
                    ActionRow(
                        "Verify saved offline brain again",
                        "No network request.",
                        tone = ActionTone.PRIMARY,
                        enabled = !operations.busy,
                    ) { hub.verifyExisting() }
                    RowDivider()
                    ActionRow(
                        "Delete saved offline brain",
                        tone = ActionTone.DANGER,
                        enabled = !operations.busy,
                    ) { confirmDelete.value = true }
                } else {
                    // The label follows partialBytes the same way as in the Absent branch.
                    ActionRow(
                        if (current.partialBytes > 0L) "Resume download" else "Download offline brain",
                        "About $size. Wi-Fi recommended.",
                        tone = ActionTone.PRIMARY,
                        enabled = !operations.busy,
                    ) { if (metered()) confirmOnMetered.value = true else start() }
                }
            }
            is ModelState.Ready -> {
                InfoRow(
                    "Offline brain",
                    "Installed · ${ModelMath.gigabytes(current.sizeBytes)} · checksum matched",
                )
                // Only the text changes with the enabled flag; the toggle below is what changes
                // it.
                InfoRow(
                    if (enabled) "Ready for chat · no AI key needed"
                    else "Switched off — turn it on below to chat offline",
                )
                RowDivider()
                // The toggle shows the hub's enabled flow and passes each change straight to
                // setEnabled, so the switch only moves once that flow emits the new value.
                ToggleRow(
                    "Use offline brain",
                    "Chat without an AI key; also used when the online brain is " +
                        "unavailable.",
                    checked = enabled,
                    onCheckedChange = hub::setEnabled,
                )
                RowDivider()
                ActionRow(
                    "Test offline brain",
                    "Asks one question and shows the time and memory it used.",
                    tone = ActionTone.PRIMARY,
                    enabled = !operations.busy,
                ) { hub.runTest() }
                RowDivider()
                ActionRow(
                    "Delete offline brain",
                    "Frees ${ModelMath.gigabytes(current.sizeBytes)}.",
                    tone = ActionTone.DANGER,
                    enabled = !operations.busy,
                ) { confirmDelete.value = true }
            }
        }
        // The Downloading branch already has its own cancel row. This one covers verification, and
        // a download whose state has not yet turned into Downloading, for example while it still
        // reads Absent. Both cases call cancelDownload.
        if (operations.active == OfflineModelOperations.Kind.VERIFY ||
            (operations.active == OfflineModelOperations.Kind.DOWNLOAD &&
                state !is ModelState.Downloading)
        ) {
            // Verification, or a download that is not yet reporting progress, is
            // cancelled from here.
            RowDivider()
            ActionRow(
                if (operations.active == OfflineModelOperations.Kind.VERIFY) "Cancel verification"
                else "Cancel download",
            ) { hub.cancelDownload() }
        }
    }
    // Drawn below the group. It is hidden while a download is reporting progress, because the
    // Downloading row already shows that status.
    if (operations.message.isNotBlank() &&
        (operations.active != OfflineModelOperations.Kind.DOWNLOAD ||
            state !is ModelState.Downloading)
    ) ResultLine(operations.message, color = Kit.muted)
    // A test result is shown only while the model is Ready, so it disappears once the model is
    // deleted or fails.
    if (result.isNotBlank() && state is ModelState.Ready) {
        ResultLine(result, color = Kit.good)
    }

    if (confirmOnMetered.value) {
        // Confirming calls start directly. Only dismissing clears the flag.
        ConfirmDialog(
            title = "Download on mobile data?",
            body = "This is about $size and you are not on an unmetered connection. " +
                "Wi-Fi is recommended.",
            confirmLabel = "Download anyway",
            onConfirm = start,
            onDismiss = { confirmOnMetered.value = false },
        )
    }
    if (confirmDelete.value) {
        // The dialog stays composed while confirmDelete is true. Dismissing it resets the flag.
        ConfirmDialog(
            title = "Delete the offline brain?",
            body = "The $size file is removed from this phone. You can download it " +
                "again later.",
            confirmLabel = "Delete",
            onConfirm = { hub.deleteModel() },
            onDismiss = { confirmDelete.value = false },
        )
    }
}
