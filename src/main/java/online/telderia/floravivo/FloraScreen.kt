/*
 * Builds Flora's main screen from the view model's ui state flow, with the phone-data and
 * service-access prompts from their own flows. Effects keyed on state fields run the camera
 * permission flow, the setup sheet's open and close, and the phone-data permission request. The
 * face forwards touches to floraTouchLoop through remembered holders, including the screen bounds
 * of the heard text. The setup sheet, the viewer, the report sheet and the disclosures are drawn
 * after the main column inside the same Box, so they stack above it in that order. The private
 * MessageBox and LiveTaskReview read the same state and call back into the view model.
 */
package online.telderia.floravivo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import online.telderia.floravivo.face.cameraDisplayRotation
import online.telderia.floravivo.hands.ServiceAccess
import online.telderia.floravivo.hands.ServiceDisclosure
import online.telderia.floravivo.hands.ServiceDisclosureScreen
import online.telderia.floravivo.navigation.ComposableSingletonsMapsTripCard
import online.telderia.floravivo.phonedata.PhoneDataAccess
import online.telderia.floravivo.report.ReportReplySheet

/** The main screen: face, lines, history, typed box, talk/stop, and whatever sheet or prompt is up. */
@Composable
fun FloraScreen(activity: MainActivity) {
    val vm = activity.vm
    val ui = vm.ui.collectAsState()
    val state = ui.value
    val showSetup = remember { mutableStateOf(false) }
    val explainCamera = remember { mutableStateOf(false) }
    val phoneDataAsk = PhoneDataAccess.launch.collectAsState()
    val phoneDataPending by PhoneDataAccess.pending.collectAsState()
    val servicePending by ServiceAccess.pending.collectAsState()
    val sheet = remember { SheetHost() }
    val density = LocalDensity.current
    // Touching the face while she speaks stops her; a touch on what she heard is left to it.
    val heardBounds = remember { mutableStateOf<Rect?>(null) }
    val faceOrigin = remember { mutableStateOf(Offset.Zero) }
    val gptHeardBounds = remember { mutableStateOf<Rect?>(null) }
    // The holder is remembered once but given state.speaking on every recomposition, so the touch
    // loop, started a single time, always reads the current value instead of the one from its
    // first run.
    val quiet = remember { mutableStateOf(false) }.apply { value = state.speaking }
    // The pointer loop outlives recompositions; rememberUpdatedState lets it call the newest
    // stopByTap reference, not the one captured when it started.
    val latestStop = rememberUpdatedState<() -> Unit>(vm::stopByTap)
    val lastTouch = remember { mutableLongStateOf(0L) }

    LaunchedEffect(state.powerMode) { cameraPermissionEffect(activity, ui, explainCamera) }
    // Keyed on showSetup.value, this effect is disposed and run again on every open or close, so
    // the view model is told each new value; the returned SetupClosedOnDispose is what runs on
    // that disposal or when the screen leaves.
    DisposableEffect(showSetup.value) {
        setupShowingEffect(activity, showSetup)
        vm.setSetupOpen(showSetup.value)
        SetupClosedOnDispose(vm)
    }
    // Keyed on closeSetupRequest, so each new request value runs closeSetupEffect once.
    LaunchedEffect(state.closeSetupRequest) { closeSetupEffect(activity, ui, showSetup) }
    LaunchedEffect(phoneDataAsk.value) { phoneDataPermissionEffect(phoneDataAsk, activity) }

    // Pixel sizes become whole dp for the view model: a 1080 px width at density 2.625 is 411.43
    // dp, recorded as 411. The camera edge and rotation are recorded here too, on each size
    // change.
    Box(Modifier.fillMaxSize().background(Kit.bg).onSizeChanged { size ->
        with(density) { vm.recordScreenLayout(size.width.toDp().value.toInt(), size.height.toDp().value.toInt()) }
        val rotation = cameraDisplayRotation(activity)
        recordCameraLayoutAction(vm)(CameraMount.displayedEdge(state.frontCameraEdge, rotation), rotation)
    }) {
        Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (state.micBlocked) Text("My microphone is off. Tap here to allow it.", Modifier.clickable { activity.talk() }.testTag("note"), color = Kit.amber, fontSize = 14.sp)
            // A non-null canvas replaces the face entirely and takes 320 dp instead of the face's
            // 220 dp.
            if (state.faceCanvas != null) {
                FaceCanvasView(
                    state, onTalk = activity::talk, onStop = vm::stopByTap, onBack = backToFaceAction(vm),
                    onDraw = canvasDrawingAction(vm), onUndo = undoCanvasAction(vm), onClear = clearCanvasAction(vm),
                    onStroke = addCanvasStrokeAction(vm), modifier = Modifier.fillMaxWidth().height(320.dp),
                )
            } else {
                FloraFace(
                    state.mood, state.speaking,
                    Modifier.fillMaxWidth().height(220.dp).onGloballyPositioned { faceOrigin.value = it.positionInRoot() }.pointerInput(Unit) {
                        // pointerInput(Unit) never restarts, which is why every input to the loop
                        // is passed as a state holder rather than a plain value.
                        awaitPointerEventScope { floraTouchLoop(heardBounds, faceOrigin, gptHeardBounds, quiet, quiet, latestStop, lastTouch) }
                    }.clickable { activity.talk() },
                    state.gazeTarget, state.personaColor, state.personaEnergy, state.faceDim, state.facePack, state.faceColor,
                )
            }
            if (explainCamera.value) Box(Modifier.fillMaxWidth().pointerInput(Unit, CameraWhyTapHandler)) {
                SettingsGroup("Flora's camera", "She uses the front camera to see when you look at her and to know your face. Frames stay on this phone.") {
                    ActionRow("Continue", tone = ActionTone.PRIMARY) {
                        explainCamera.value = false
                        // The explanation is hidden before the system dialog opens; MainActivity's
                        // camera callback then asks for notifications or starts perception.
                        activity.cameraPermission.launch(android.Manifest.permission.CAMERA)
                    }
                }
            }
            Text(state.status, color = Kit.muted, fontSize = 14.sp)
            // While a live transcript is arriving it wins; once it is blank the last finished user
            // line shows instead.
            val said = state.liveTranscript.ifBlank { state.userLine }
            if (said.isNotBlank()) {
                Text(said, Modifier.onGloballyPositioned { heardBounds.value = it.boundsInRoot() }, color = Kit.text, fontSize = 14.sp)
                // Keyed on Unit inside the if, this effect starts when heard text appears and is
                // disposed when said turns blank; ClearHeardBounds is its dispose result.
                DisposableEffect(Unit) { ClearHeardBounds(heardBounds) }
            }
            if (state.floraLine.isNotBlank()) Text(state.floraLine, color = Kit.cyan, fontSize = 16.sp)
            // produceState is keyed on the file's modification time as well as the file, so a
            // thumbnail rewritten at the same path loads again; decoding runs on the IO
            // dispatcher.
            state.worldThumb?.let { file ->
                val thumb by produceState<ImageBitmap?>(null, file, file.lastModified()) { value = withContext(Dispatchers.IO) { loadWorldThumb(file) } }
                thumb?.let { Image(it, "What she last looked at", Modifier.height(72.dp).clickable(onClick = vm::openWorldThumbFull)) }
            }
            state.mapsTrip?.let { trip ->
                SettingsGroup(trip.title, listOfNotNull(trip.distance, trip.duration).joinToString(" · ")) {
                    TextButton(vm::stopMapsTrip, content = ComposableSingletonsMapsTripCard.stopTripTrackingLabel)
                }
            }
            if (state.speechReviewText.isNotBlank()) {
                SettingsGroup("I heard: ${state.speechReviewText}", state.speechReviewMessage) {
                    ActionRow("Type it instead", onClick = vm::showKeyboard)
                }
            }
            if (state.liveTaskReviewOpen) LiveTaskReview(vm, state)
            else if (state.liveVoiceActive) TextButton(reviewLiveTaskAction(vm)) { Text("Review task", color = Kit.cyan) }
            val history = state.history
            // The id of the last Flora turn, or null when she has not replied yet; each history
            // item receives it.
            val latestFloraId = history.lastOrNull { it.role == Turn.Role.FLORA }?.id
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keys and content types come from each turn's id and role, so item state stays
                // with its turn as history grows.
                items(history.size, ConversationKeyFunction({ it.id }, history), ConversationContentTypeFunction({ it.role }, history)) { i ->
                    ConversationHistoryItem(this, i, history, state.speaking, latestFloraId, state.floraSpokenLine, state.highlight, Kit.text) { reply ->
                        sheet.onDismiss = { sheet.content = null }
                        // The dismiss handler is set first, so the sheet can be closed from either
                        // the sheet itself or the host.
                        sheet.content = { ReportReplySheet(reply) { sheet.content = null } }
                    }
                }
            }
            MessageBox(vm, state)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(activity::talk) { Text("Talk") }
                Button(vm::stopByTap) { Text("Stop") }
                Button({ showSetup.value = true }, Modifier.testTag("setup")) { Text("Setup") }
            }
        }
        if (showSetup.value) SetupSheet(vm) { showSetup.value = false }
        state.display?.let { ShowViewer(it, vm::dismissDisplay) }
        sheet.content?.invoke()
        servicePending?.let { kind ->
            ServiceDisclosureScreen(kind, { ServiceAccess.allow(activity, kind) }, { ServiceAccess.notNow(activity, kind) })
        }
        // The phone-data prompt shows only when ServiceDisclosure has text for that kind; a null
        // gives no prompt at all.
        phoneDataPending?.let { kind ->
            ServiceDisclosure.forAccess(kind)?.let { text ->
                ServiceDisclosureScreen(text, { PhoneDataAccess.allow(kind) }, { PhoneDataAccess.notNow(kind) })
            }
        }
    }
}

/** The typed message box; opens focused with the retry text when the view model asks for the keyboard. */
@Composable
private fun MessageBox(vm: FloraViewModel, state: FloraUiState) {
    // The draft lives only in this composable; the view model sees its text only when Send is
    // pressed.
    var draft by remember { mutableStateOf(TextFieldValue("")) }
    val focus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // A heard "open the keyboard" opens this box.
    LaunchedEffect(state.heardFinalId) { if (KeyboardIntent.matches(state.heardFinal)) vm.showKeyboard() }
    // When keyboardVisible turns true, a pending retry text replaces the draft before focus is
    // requested. The text field's FocusRequester is attached during composition, and this effect
    // runs after composition, so the request finds it.
    LaunchedEffect(state.keyboardVisible) {
        if (state.keyboardVisible) {
            if (state.speechRetryText.isNotBlank()) draft = TypedDraft.reopen(state.speechRetryText)
            focus.requestFocus()
            keyboard?.show()
        }
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Focus leaving the field while the view model thinks the keyboard is up dismisses it,
        // keeping that flag in step with the real keyboard.
        OutlinedTextField(
            draft, { draft = it },
            Modifier.weight(1f).focusRequester(focus).onFocusChanged { if (!it.isFocused && state.keyboardVisible) vm.dismissKeyboard() }.testTag("message"),
            placeholder = { Text("Type to Flora") }, colors = fieldColors(),
        )
        // The order matters: the text is read and submitted before the draft is reset to empty.
        Button({
            vm.submitTypedTurn(draft.text)
            vm.dismissKeyboard()
            draft = TextFieldValue("")
        }, Modifier.testTag("send")) { Text("Send") }
    }
}

/** The live task review: the draft can be edited, then run or dropped. */
@Composable
private fun LiveTaskReview(vm: FloraViewModel, state: FloraUiState) {
    SettingsGroup("Review your task", "It runs only as shown here.") {
        // The field shows state.liveTaskDraft and sends each edit to the view model with the
        // review id, so the draft is held in ui state, not here.
        OutlinedTextField(
            state.liveTaskDraft, { editLiveTaskDraftAction(vm)(state.liveTaskReviewId, it) },
            Modifier.fillMaxWidth().padding(8.dp), colors = fieldColors(),
        )
        // Runs the task with the same review id and the draft as currently shown.
        ActionRow("Run it", tone = ActionTone.PRIMARY) { submitReviewedLiveTaskAction(vm)(state.liveTaskReviewId, state.liveTaskDraft) }
        ActionRow("Cancel") { vm.dismissLiveTaskReview() }
    }
}
