/*
 * Shows a modal sheet for reporting one reply. A dimmed full-screen scrim sits behind a
 * bottom-anchored, scrollable column that holds a preview of the reply, a radio list of reasons, a
 * comment field, an email field, a disclosure and Send/Cancel buttons. Send checks the reason
 * first and then the email with ReplyReport.emailOk. It then builds the body with ReplyReport.json
 * and runs ReplyReport.send on the IO dispatcher, storing the returned Outcome. A Sent outcome
 * replaces the form with a confirmation and a Done button, and any other outcome shows its message
 * above the buttons. ReportReplyLink is a small clickable label whose action the caller supplies.
 */
package online.telderia.floravivo.report

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import online.telderia.floravivo.Kit
import online.telderia.floravivo.fieldColors

/**
 * The app version a report is filed against, with the "-giveaway" suffix
 * stripped, plus the build code and variant.
 */
internal fun reportAppVersion(): String =
    "0.5.77".removeSuffix("-giveaway") + " (82, advanced)"

/**
 * The disclosure shown on the sheet, naming what a report sends.
 */
internal fun reportDisclosure(appVersion: String): String =
    "Send to Greenleaf Studio (greenleaf.example): this one reply, the reason, your comment " +
        "and email, and the app version ($appVersion). Nothing else from the " +
        "conversation is sent. Your email is used only to reply to you about this report."

/**
 * Report a single one of the app's replies through [ReplyReport].
 *
 * It sends only the reply shown, a reason, an optional comment, the user's email
 * and the app version.
 */
@Composable
fun ReportReplySheet(reply: String, onDismiss: () -> Unit) {
    // The reason, comment and email use rememberSaveable, so what the user typed survives activity
    // recreation such as rotation.
    var reason by rememberSaveable { mutableStateOf<ReportReason?>(null) }
    var details by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    // Unlike the three fields above, the sending flag, the outcome and the error use plain
    // remember and reset to their initial values when the activity is recreated.
    var sending by remember { mutableStateOf(false) }
    // Null means no attempt has finished yet. It is also cleared when a new attempt starts, so an
    // old failure message does not linger.
    var result by remember { mutableStateOf<ReplyReport.Outcome?>(null) }
    // Despite its name, this holds any validation message, including the missing-reason one.
    var emailError by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val appVersion = remember { reportAppVersion() }

    // Android back must close the sheet, not navigate behind it.
    BackHandler { if (!sending) onDismiss() }

    // The scrim is declared before the sheet, so the sheet is drawn above it and is hit-tested
    // first.
    Box(Modifier.fillMaxSize()) {
        // Scrim: tapping outside the sheet dismisses it.
        Box(
            Modifier.fillMaxSize()
                .background(Color.Black.copy(alpha = 0.55f))
                .pointerInput(Unit) { detectTapGestures { if (!sending) onDismiss() } }
        )
        // The height is capped at 90% of the screen, so an 800dp screen gives at most 720dp. The
        // empty tap detector makes the whole sheet a hit target, so taps on its gaps don't fall
        // through to the scrim and dismiss it.
        Column(
            Modifier.align(Alignment.BottomCenter)
                .fillMaxWidth()
                .heightIn(max = (LocalConfiguration.current.screenHeightDp * 0.9f).dp)
                .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                .background(Kit.surfaceHi)
                .pointerInput(Unit) { detectTapGestures { /* swallow taps on the sheet */ } }
                .navigationBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "Report this reply",
                color = Kit.text,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.semantics { heading() },
            )

            // Show the reply being reported, shortened if long.
            val shown = reply.trim().let {
                // Only the preview is shortened: a 450-character reply shows its first 400
                // characters plus an ellipsis. The full trimmed-or-not reply is still what json
                // receives.
                if (it.length > 400) it.take(400) + "…" else it
            }
            Text(
                shown,
                color = Kit.muted,
                fontSize = 14.sp,
                lineHeight = 19.sp,
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Kit.surface)
                    .padding(12.dp),
            )

            // On success, return@Column stops composing the rest of the column, so the form,
            // disclosure and buttons disappear and only the confirmation and Done remain.
            if (result == ReplyReport.Outcome.Sent) {
                Text(ReplyReport.message(ReplyReport.Outcome.Sent), color = Kit.good, fontSize = 15.sp)
                Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("Done") }
                return@Column
            }

            Text("What is wrong with it?", color = Kit.text, fontSize = 16.sp)
            // selectableGroup tells accessibility services that the rows below form a single radio
            // group.
            Column(Modifier.selectableGroup()) {
                // There is one row per enum entry, in declaration order. Picking a row also clears
                // the error, so a "Choose a reason first." message disappears as soon as a reason
                // is chosen.
                ReportReason.entries.forEach { option ->
                    Row(
                        Modifier.fillMaxWidth()
                            .heightIn(min = 48.dp) // 48dp touch target
                            .selectable(
                                selected = reason == option,
                                enabled = !sending,
                                role = Role.RadioButton,
                                onClick = {
                                    reason = option
                                    emailError = ""
                                },
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // A radio circle drawn by hand: a 22dp ring that turns cyan when selected,
                        // with an 11dp filled dot centred inside it.
                        Box(
                            Modifier.size(22.dp)
                                .clip(CircleShape)
                                .border(2.dp, if (reason == option) Kit.cyan else Kit.edge, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (reason == option) {
                                Box(Modifier.size(11.dp).clip(CircleShape).background(Kit.cyan))
                            }
                        }
                        Text(option.label, color = Kit.text, fontSize = 15.sp)
                    }
                }
            }

            // Input is cut to ReplyReport.COMMENT_MAX as it is typed, so pasted text longer than
            // the limit keeps only its leading characters.
            OutlinedTextField(
                value = details,
                onValueChange = { details = it.take(ReplyReport.COMMENT_MAX) },
                enabled = !sending,
                label = { Text("Anything else we should know?") },
                supportingText = { Text("${details.length} / 1000", color = Kit.muted) },
                maxLines = 5,
                minLines = 2,
                modifier = Modifier.fillMaxWidth(),
                colors = fieldColors(),
            )

            // The email is required so that a report can be answered.
            OutlinedTextField(
                value = email,
                onValueChange = {
                    email = it.take(ReplyReport.EMAIL_MAX)
                    emailError = ""
                },
                enabled = !sending,
                label = { Text("Your email") },
                supportingText = {
                    Text(
                        "Required so we can respond. Used only to reply to this report.",
                        color = Kit.muted,
                    )
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Done,
                ),
                modifier = Modifier.fillMaxWidth(),
                colors = fieldColors(),
            )

            // Tells the user what a report sends.
            Text(
                reportDisclosure(appVersion),
                color = Kit.muted,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )

            // A validation error takes priority, and the outcome's message shows only when that
            // error is blank. The Sent outcome never reaches this point because of the early
            // return above.
            val message = emailError.ifBlank { result?.let { ReplyReport.message(it) }.orEmpty() }
            if (message.isNotBlank()) {
                Text(message, color = Kit.amber, fontSize = 14.sp, lineHeight = 19.sp)
            }

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cancel, like the back handler and the scrim, is disabled while a send is
                // running, so the sheet can't be closed mid-request.
                TextButton(onClick = onDismiss, enabled = !sending) { Text("Cancel") }
                Button(
                    enabled = !sending,
                    onClick = {
                        val chosen = reason
                        if (chosen == null) {
                            // The reason is checked before the email, so at most one validation
                            // message shows at a time.
                            emailError = "Choose a reason first."
                        } else if (!ReplyReport.emailOk(email)) {
                            emailError = "Enter your email address so we can reply."
                        } else {
                            // The error and the previous outcome are cleared, and sending is set,
                            // before the request starts. Setting sending disables every input and
                            // button until the request finishes.
                            emailError = ""
                            result = null
                            sending = true
                            // The body is built from the current values before the coroutine
                            // starts, so the request carries exactly what was on screen when Send
                            // was pressed.
                            val body = ReplyReport.json(reply, chosen, details, email, appVersion)
                            scope.launch {
                                // The blocking send runs on the IO dispatcher, and its result is
                                // assigned back in the composition's scope. That scope is
                                // cancelled if the sheet leaves composition.
                                result = withContext(Dispatchers.IO) { ReplyReport.send(body) }
                                // Clearing sending re-enables the form, so after a failed outcome
                                // the user can edit the fields and press Send again.
                                sending = false
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Kit.cyan,
                        contentColor = Color.Black,
                    ),
                ) { Text(if (sending) "Sending…" else "Send") }
            }
        }
    }
}

/** A small tappable "Report" text link. */
@Composable
fun ReportReplyLink(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // clip comes before clickable, so the ripple gets rounded corners. padding comes after
    // clickable, so the padded area is part of the touch target.
    Text(
        "Report",
        color = Color.White.copy(alpha = 0.55f),
        fontSize = 12.sp,
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClickLabel = "Report this reply", role = Role.Button, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
    )
}
