/*
 * Draws the setup sheet as a small page navigator. SetupSheet keeps the open page in remembered
 * state, where null means the top list. Its back button climbs page.parent until it reaches null,
 * and from there it calls onClose. Each page reads the FloraUiState collected from vm.ui, keeps
 * its text fields and result lines in page-local remembered state, and calls view-model actions
 * whose callbacks fill in the ResultLine. Several actions run in a composition-scoped coroutine,
 * and Guard pairing does its work on Dispatchers.IO.
 */
package online.telderia.floravivo

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import online.telderia.floravivo.ComposableSingletonsSetupPages as Rows
import online.telderia.floravivo.byok.CloudProvider
import online.telderia.floravivo.byok.DirectEnableGate
import online.telderia.floravivo.byok.ModelCatalog
import online.telderia.floravivo.byok.ResponseMode
import online.telderia.floravivo.camera.CameraStore
import online.telderia.floravivo.camera.Cameras
import online.telderia.floravivo.face.cameraDisplayRotation
import online.telderia.floravivo.guard.GuardStore
import online.telderia.floravivo.hands.ServiceAccess
import online.telderia.floravivo.hands.ServiceKind
import online.telderia.floravivo.memory.SharedMemoryRows
import online.telderia.floravivo.offline.OfflineBrainGroup
import online.telderia.floravivo.pantry.PantryStore
import online.telderia.floravivo.update.UpdateRows

/** The setup sheet: SetupPage's top-level pages, each opening its own category; sub-pages open from their parent. */
@Composable
fun SetupSheet(vm: FloraViewModel, onClose: () -> Unit) {
    // The open page lives in plain remember, so a rebuilt composition starts again at the top
    // list.
    var page by remember { mutableStateOf<SetupPage?>(null) }
    val state by vm.ui.collectAsState()
    Column(Modifier.fillMaxSize().background(Kit.bg).padding(12.dp).testTag("setup-sheet")) {
        Row {
            // A top-level page has a null parent, so Back from it returns to the list. Only on the
            // list does the button close the sheet.
            TextButton({ if (page == null) onClose() else page = page?.parent }, Modifier.testTag("back")) {
                Text(if (page == null) "Close" else "Back", color = Kit.cyan)
            }
            Text(page?.title ?: "Setup", Modifier.padding(12.dp), color = Kit.text, fontSize = 18.sp)
        }
        // One scroll container holds every page, so a long page scrolls as a whole.
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
            val open: (SetupPage) -> Unit = { page = it }
            when (page) {
                null -> SettingsGroup("Setup") {
                    // Only pages with no parent are listed. Child pages open from their parent:
                    // PROVIDER through BrainPage's PageRow, and the tools sub-pages through
                    // PhoneToolsHome.
                    SetupPage.entries.filter { it.parent == null }.forEach { PageRow(it, open) }
                }
                SetupPage.LOOK -> LookPage(vm, state)
                SetupPage.TALK -> TalkPage(vm, state)
                SetupPage.BRAIN -> BrainPage(vm, state, open)
                SetupPage.PROVIDER -> ProviderPage(vm, state)
                SetupPage.MEMORY -> MemoryPage(vm, state)
                SetupPage.FACE -> FacePage(vm, state)
                SetupPage.HANDS -> HandsPage(vm, state)
                SetupPage.GUARD -> GuardPage()
                SetupPage.RUNNING -> RunningPage(vm, state)
                SetupPage.SHUTDOWN -> ShutdownPage()
                SetupPage.CAMERAS -> CamerasPage(vm)
                SetupPage.PANTRY -> PantryPage(vm)
                // The string from PhoneToolsHome must exactly match a SetupPage constant name,
                // because valueOf throws for any other value.
                SetupPage.TOOLS -> PhoneToolsHome { open(SetupPage.valueOf(it)) }
                SetupPage.NETWORK -> PhoneToolsPage(network = true)
                SetupPage.SENSORS -> PhoneToolsPage(network = false)
                SetupPage.ACCESS -> CapabilityAccessPage()
                SetupPage.APPLIANCES -> ApplianceToolsPage()
                SetupPage.HELP -> HelpPage(vm)
            }
        }
    }
}

@Composable
private fun PageRow(p: SetupPage, open: (SetupPage) -> Unit) {
    // The test tag carries the enum name, for example "page:LOOK".
    Box(Modifier.testTag("page:${p.name}")) {
        NavRow(Icons.Filled.Settings, Kit.cyan, p.title, "", Tone.MUTED) { open(p) }
    }
}

/** A text field drawn in the kit's colours with one of the page hints as its label. */
@Composable
private fun Field(value: MutableState<String>, hint: @Composable () -> Unit) {
    // Every keystroke is written back into the MutableState, so the page's action rows read the
    // current text when tapped.
    OutlinedTextField(value.value, { value.value = it }, Modifier.fillMaxWidth().padding(8.dp), label = hint, colors = fieldColors())
}

@Composable
private fun LookPage(vm: FloraViewModel, state: FloraUiState) {
    SettingsGroup("Personality") {
        // Profiles are built with the current boldness, so each persona's name and tagline follow
        // the dial.
        Persona.entries.map { PersonaEffects.profileFor(it, state.boldness) }
            .forEach { RadioRow(it.displayName, it.tagline, state.persona == it.persona) { vm.setPersona(it.persona) } }
    }
    SettingsGroup("Boldness", "Jexi's dial: ${PersonaEffects.boldnessLabel(state.boldness)}") {
        // Only three values are offered: 0, the default and 100. A row shows as selected when its
        // band matches the band of the stored boldness, so a stored value between choices selects
        // the choice in the same band.
        listOf(0, PersonaEffects.DEFAULT_BOLDNESS, 100).forEach { b ->
            RadioRow(PersonaEffects.boldnessLabel(b), null, PersonaEffects.band(state.boldness) == PersonaEffects.band(b)) { vm.setBoldness(b) }
        }
    }
    SettingsGroup("Face") {
        FacePack.entries.forEach { RadioRow(it.displayName, it.tagline, state.facePack == it) { vm.setFacePack(it) } }
    }
    FaceColorPicker(state.faceColor, state.personaColor, vm::setFaceColor)
    // The edge shown in the note combines the stored upright edge with the current display
    // rotation. The radio rows still compare against the stored upright edge.
    val shown = CameraMount.displayedEdge(state.frontCameraEdge, cameraDisplayRotation(LocalContext.current))
    SettingsGroup("Front camera", "Where it sits with the phone upright; now at the screen's ${shown.label.lowercase()} edge") {
        // FrontCameraEdgeSetter(vm) returns a setter, and the tapped edge is passed to it.
        CameraMount.Edge.entries.forEach { RadioRow(it.label, null, state.frontCameraEdge == it) { FrontCameraEdgeSetter(vm)(it) } }
    }
}

@Composable
private fun TalkPage(vm: FloraViewModel, state: FloraUiState) {
    SettingsGroup("Listening") {
        ToggleRow("Hey Flora", "Listen for her name while her app is open", state.wakeEnabled, onCheckedChange = vm::setWakeEnabled)
        ToggleRow("Conversation mode", "Keep listening after she answers", state.conversationMode, onCheckedChange = vm::setConversationMode)
        ToggleRow("Look to listen", "She listens when you look at her", state.lookToListen, onCheckedChange = vm::setLookToListen)
        ToggleRow("Android's speech recogniser", "May send your voice to Google's speech service", state.platformRecognizer, onCheckedChange = vm::setPlatformRecognizer)
        ToggleRow("Greet me", "She says hello when she sees you", state.proactiveEnabled, onCheckedChange = vm::setProactiveEnabled)
        ToggleRow("Gesture cues", "Hand signs to the camera, read on this phone by Google's MediaPipe", state.gestureCues, onCheckedChange = vm::setGestureCues)
        ToggleRow("Pictures only when asked", "The camera looks only when you ask her to", state.picturesWhenAsked, onCheckedChange = vm::setPicturesWhenAsked)
    }
    SettingsGroup("Reply language") {
        VoiceLanguage.Setting.entries.forEach { RadioRow(it.label, null, state.language == it) { vm.setLanguage(it) } }
        // The empty title leaves only the note about the chosen language.
        EmptyRow("", LanguageCatalogue.choiceNote(state.language, state.elevenModel))
    }
    SettingsGroup("Dictation") {
        DictationProvider.entries.forEach { RadioRow(it.name.lowercase(), null, state.dictationProvider == it) { vm.setDictationProvider(it) } }
    }
    SettingsGroup("Answers") {
        ResponseMode.entries.forEach { RadioRow(it.label, null, state.responseMode == it) { ResponseModeSetter(vm)(it) } }
    }
    SettingsGroup("Voice") {
        ToggleRow("Natural voice", "The phone's online voice", state.naturalVoice, onCheckedChange = vm::setNaturalVoice)
        // Tapping calls previewVoice. Which row shows as selected comes only from state.ttsVoice.
        vm.voiceOptions().forEach { RadioRow(it.label, "Tap to hear her", state.ttsVoice == it.name) { vm.previewVoice(it.name) } }
    }
    // The typed key stays local to this page. It is passed to loadElevenVoices and is not written
    // anywhere here.
    val elevenKey = remember { mutableStateOf("") }
    val elevenResult = remember { mutableStateOf("") }
    SettingsGroup("ElevenLabs voice", if (state.elevenKeySaved) "Key saved" else "No key saved") {
        ToggleRow("Use ElevenLabs", "Her replies are spoken by ElevenLabs", state.elevenVoiceEnabled) { vm.setElevenEnabled(it) }
        Field(elevenKey, Rows.keyHint)
        // A blank key field is sent as null. Success shows a fixed line, and failure shows the
        // message the view model reports.
        ActionRow("Load voices") { vm.loadElevenVoices(elevenKey.value.ifBlank { null }) { ok, m -> elevenResult.value = if (ok) "Voices loaded." else m } }
        state.elevenVoices.forEach { RadioRow(it.label, null, state.elevenVoiceId == it.id) { ElevenVoiceSetter(vm)(it.id) } }
        listOf("eleven_flash_v2_5", "eleven_multilingual_v2", "eleven_v3", "eleven_v4").forEach { RadioRow(it, null, state.elevenModel == it) { ElevenModelSetter(vm)(it) } }
        // The preview stays disabled until state reports a saved key.
        ActionRow("Hear this voice", enabled = state.elevenKeySaved) { vm.previewElevenVoice() }
        ResultLine(elevenResult.value)
    }
    SettingsGroup("Live voice") {
        ToggleRow("Live voice", "Talk in real time with the provider's live voice", state.nativeLiveVoice, onCheckedChange = NativeLiveVoiceToggle(vm))
        LiveVoiceEngine.entries.forEach { RadioRow(it.label, null, state.liveVoiceEngine == it) { LiveVoiceEngineSetter(vm)(it) } }
        ToggleRow("Timely corrections", "She corrects herself while the live voice talks", state.liveTimelyCorrections, onCheckedChange = LiveTimelyCorrectionsToggle(vm))
    }
}

@Composable
private fun BrainPage(vm: FloraViewModel, state: FloraUiState, open: (SetupPage) -> Unit) {
    // These fields and results belong to the page and start empty each time the page opens.
    val result = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val key = remember { mutableStateOf("") }
    val model = remember { mutableStateOf("") }
    val models = remember { mutableStateOf(emptyList<ModelCatalog.Model>()) }
    // The hub field is filled from vm.hubAddress() once, when the page enters composition.
    val hub = remember { mutableStateOf(vm.hubAddress()) }
    val code = remember { mutableStateOf("") }
    // report ignores the success flag and only shows the message.
    val report: (Boolean, String) -> Unit = { _, msg -> result.value = msg }
    SettingsGroup("Brain") {
        val canEnable = DirectEnableGate.canEnableDirect(state.hasKey, state.keyTestedOk, state.brainModeDirect)
        // The toggle stays enabled while direct mode is on, so it can be turned off. Turning it on
        // needs DirectEnableGate to allow it from the key and test state.
        ToggleRow("Use my own key", "Off: the paired desktop hub thinks for her", state.brainModeDirect, state.brainModeDirect || canEnable, vm::setBrainMode)
        PageRow(SetupPage.PROVIDER, open)
        ToggleRow("Model news", state.modelNewsLine.ifBlank { "Check the public model catalog about every two hours" }, state.modelNewsEnabled, onCheckedChange = BrainModelNewsToggle(vm))
    }
    SettingsGroup("Custom server", "Any chat-completions server") {
        Field(address, Rows.addressHint)
        Field(key, Rows.keyHint)
        Field(model, Rows.modelNameHint)
        ActionRow("Save and test", tone = ActionTone.PRIMARY) {
            // The model is saved before the server and key are saved and tested.
            vm.saveProviderModel(CloudProvider.CUSTOM, model.value)
            vm.saveCustomServer(address.value, key.value, report)
        }
        ActionRow("Remove server", tone = ActionTone.DANGER) { result.value = if (vm.clearProviderKey(CloudProvider.CUSTOM)) "Server removed." else "The server could not be removed." }
        ActionRow("Load models") { vm.loadProviderModels(CloudProvider.CUSTOM) { list, m -> models.value = list.orEmpty(); result.value = m } }
        // Tapping a loaded model both fills the model field and saves it at once.
        models.value.forEach { RadioRow(it.name ?: it.id, it.priceLine, model.value == it.id) { model.value = it.id; vm.saveProviderModel(CloudProvider.CUSTOM, it.id) } }
        // The first callback shows the code to enter and the address to open. The second reports
        // the outcome through report.
        ActionRow("Sign in with ChatGPT") { vm.startChatGptSignIn({ c, url -> result.value = "Open $url and enter $c" }, report) }
        ActionRow("Sign out of ChatGPT", "Also removes every saved key", ActionTone.DANGER) { result.value = if (vm.clearChatKey()) "Signed out; no key is left." else "Some keys could not be removed." }
    }
    SettingsGroup("Desktop hub", if (state.paired) "Paired" else "Not paired") {
        Field(hub, Rows.hubAddressHint)
        Field(code, Rows.pairingCodeHint)
        ActionRow("Pair") { vm.pair(code.value, hub.value) { result.value = if (it) "Paired." else "Pairing failed." } }
    }
    ResultLine(result.value)
    OfflineBrainGroup()
}

@Composable
private fun ProviderPage(vm: FloraViewModel, state: FloraUiState) {
    val result = remember { mutableStateOf("") }
    // The custom server is handled on BrainPage, so it is skipped here. A provider whose id
    // CloudProvider.fromId does not know is also skipped.
    state.providers.filterNot { it.custom }.forEach { p ->
        val provider = CloudProvider.fromId(p.id) ?: return@forEach
        // These states are keyed by provider id. If another provider moves into this loop slot, it
        // starts with its own fields instead of the previous provider's text.
        val key = remember(p.id) { mutableStateOf("") }
        // The model field starts with the provider's saved model.
        val model = remember(p.id) { mutableStateOf(p.model) }
        val models = remember(p.id) { mutableStateOf(emptyList<ModelCatalog.Model>()) }
        SettingsGroup(p.label, if (p.hasKey) "Key ${p.masked} ${p.status}" else p.keyHint) {
            Field(key, Rows.keyHint)
            ActionRow("Save and test", tone = ActionTone.PRIMARY) { vm.saveAndTestProviderKey(provider, key.value) { _, m -> result.value = m } }
            // Removal is disabled until the provider has a saved key.
            ActionRow("Remove key", tone = ActionTone.DANGER, enabled = p.hasKey) { result.value = if (vm.clearProviderKey(provider)) "${p.label} key removed." else "The ${p.label} key could not be removed." }
            Field(model, Rows.modelNameHint)
            ActionRow("Save model") { vm.saveProviderModel(provider, model.value) }
            ActionRow("Load ${p.label} models") { vm.loadProviderModels(provider) { list, m -> models.value = list.orEmpty(); result.value = m } }
            models.value.forEach { RadioRow(it.name ?: it.id, it.priceLine, model.value == it.id) { model.value = it.id; vm.saveProviderModel(provider, it.id) } }
        }
    }
    ResultLine(result.value)
}

@Composable
private fun MemoryPage(vm: FloraViewModel, state: FloraUiState) {
    val result = remember { mutableStateOf("") }
    var asking by remember { mutableStateOf(false) }
    // OpenDocument gives null when the picker is cancelled, and nothing is restored then.
    val restore = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let(vm::restoreMemoryBackup) }
    // Facts are loaded when the page opens. The value returned by MemoryFactsClearOnDispose(vm)
    // becomes the effect's dispose result.
    DisposableEffect(Unit) {
        vm.loadMemoryFacts()
        MemoryFactsClearOnDispose(vm)
    }
    SettingsGroup("Memory", "${state.memoryCount} facts") {
        ToggleRow("Learn as we talk", "She keeps facts you tell her", state.autoLearn, onCheckedChange = vm::setAutoLearn)
        state.memoryFacts.forEach { InfoRow(it.text) }
        ActionRow("Export a backup") { vm.buildMemoryBackup { f -> result.value = f?.let { "Saved ${it.path}" } ?: "Backup failed." } }
        // The old result is cleared before the picker opens. The accepted MIME types cover JSON,
        // plain text and untyped files.
        ActionRow("Restore a backup", "Adds the memories from a backup file") { result.value = ""; restore.launch(arrayOf("application/json", "text/plain", "application/octet-stream")) }
        // Clearing takes two taps. The first only sets asking, which swaps this row for a question
        // and two answers.
        if (!asking) ActionRow("Clear memory", "Forgets every fact and the conversation", ActionTone.DANGER) { asking = true }
        else {
            InfoRow("Clear every memory?", "She forgets all she knows and your conversation. This can't be undone.")
            ActionRow("Yes, clear memory", tone = ActionTone.DANGER) { asking = false; result.value = ""; vm.clearMemory() }
            ActionRow("Keep my memories") { asking = false }
        }
        // A non-blank operation status from the view model takes precedence over the local result.
        ResultLine(state.memoryOperationStatus.ifBlank { result.value })
    }
    SharedMemoryRows()
}

@Composable
private fun FacePage(vm: FloraViewModel, state: FloraUiState) {
    val result = remember { mutableStateOf("") }
    // The people list is read once and read again after each forget, so it reflects the removal.
    var people by remember { mutableStateOf(vm.peopleWithOrientationFlag()) }
    val owner = LocalLifecycleOwner.current
    val context = LocalContext.current
    // The PreviewView is remembered, so recompositions keep one view. The effect attaches it, and
    // re-attaches it if the owner changes.
    val preview = remember { PreviewView(context) }
    DisposableEffect(owner, preview) {
        vm.attachEnrolPreview(owner, preview)
        EnrolPreviewDetachOnDispose(vm)
    }
    // Shot counts are read from the view model on each recomposition of the page.
    SettingsGroup("Your face", if (state.faceEnrolled) "Enrolled, ${vm.enrolledShots()} shots, ${vm.adaptiveShots()} learned since" else "Not enrolled") {
        AndroidView({ preview }, Modifier.fillMaxWidth().height(240.dp))
        ActionRow("Capture a shot", tone = ActionTone.PRIMARY) { vm.enrolShot { _, msg, _ -> result.value = msg } }
        ActionRow("Forget my face", tone = ActionTone.DANGER) { result.value = if (vm.clearEnrolment()) "Forgotten." else "Not changed." }
        ActionRow("Look now", "She takes a picture and says what she sees") { vm.lookNow() }
        ResultLine(result.value)
    }
    SettingsGroup("People") {
        // Each entry unpacks into a key used to forget the person, a name shown as the title, and
        // a flag for an older camera setup.
        people.forEach { (key, name, old) ->
            ActionRow(name, if (old) "Known from an older camera setup; she relearns them when seen. Tap to forget" else "Tap to forget", ActionTone.DANGER) {
                vm.forgetPerson(key); people = vm.peopleWithOrientationFlag()
            }
        }
    }
}

@Composable
private fun HandsPage(vm: FloraViewModel, state: FloraUiState) {
    val context = LocalContext.current
    SettingsGroup("Phone control") {
        ActionRow("Phone control access", "Lets her tap and type in other apps") { ServiceAccess.request(context, ServiceKind.HANDS) }
        ToggleRow("Floating companion", "A small face over other apps", state.floatingCompanion, onCheckedChange = FloatingCompanionToggle(vm))
    }
}

@Composable
private fun GuardPage() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val server = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val msg = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val refresh = remember { mutableIntStateOf(0) }
    // The Guard state is read again only when refresh changes, and each Pair, Confirm or Unpair
    // result bumps refresh.
    val shown = remember(refresh.intValue) { GuardStore(context).state() }
    // A pairing that is not pinned gets ", not confirmed" added after the server.
    SettingsGroup("Lost phone", if (shown == null) "Not paired" else "Paired with ${shown.server}" + if (shown.pinned) "" else ", not confirmed") {
        Field(server, { Text("Guard portal address") })
        Field(code, Rows.pairingCodeHint)
        // busy disables Pair and Confirm while a pairing or confirmation is running.
        ActionRow("Pair", tone = ActionTone.PRIMARY, enabled = !busy.value) {
            busy.value = true
            scope.launch {
                // Pairing runs on Dispatchers.IO. Its Result folds into a message: success asks
                // the user to check the fingerprint before confirming, and failure shows the error
                // text or a fallback.
                val r = withContext(Dispatchers.IO) { pairGuard(context, server, code) }
                busy.value = false
                msg.value = r.fold({ "Paired with ${it.where}. Check the fingerprint ${it.fingerprint}, then confirm." }, { it.message ?: "Pairing failed." })
                refresh.intValue += 1
            }
        }
        if (shown != null) {
            ActionRow("Confirm", enabled = !busy.value) { busy.value = true; scope.launch { confirmAndReport(context, shown, busy, msg, refresh) } }
            // Unpair runs directly on the main thread without the busy guard. Its message reports
            // whether the change was saved.
            ActionRow("Unpair", tone = ActionTone.DANGER) { msg.value = if (unpairAndCheckSaved(context)) "Unpaired." else "Not saved."; refresh.intValue += 1 }
        }
        ResultLine(msg.value)
    }
}

@Composable
private fun RunningPage(vm: FloraViewModel, state: FloraUiState) {
    val context = LocalContext.current
    SettingsGroup("Power") {
        PowerMode.entries.forEach { RadioRow(it.label, it.description, state.powerMode == it) { PowerModeSetter(vm)(it) } }
        // startSoft catches a missing settings screen and shows a toast instead.
        ActionRow("Battery exemption", "Lets Android keep her running") { startSoft(context) { context.startActivity(BatteryExemption.intent(context)) } }
    }
    SettingsGroup("Reminders") {
        ActionRow("Alarms and reminders", "Lets her timers and reminders come on time") {
            // This opens the exact-alarm permission screen for this package, using a package: URI.
            startSoft(context) { context.startActivity(Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${context.packageName}"))) }
        }
    }
}

@Composable
private fun ShutdownPage() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val problem = remember { mutableStateOf("") }
    val preparing = remember { mutableStateOf(false) }
    SettingsGroup("Shut down Flora", "Pauses her work, then opens Android's app page to force stop") {
        // preparing disables the button and is passed to runShutdownPreparation together with the
        // problem line.
        ActionRow("Shut down", tone = ActionTone.DANGER, enabled = !preparing.value) {
            preparing.value = true
            scope.launch { runShutdownPreparation(context, problem, preparing) }
        }
        ResultLine(problem.value, Kit.amber)
    }
}

@Composable
private fun CamerasPage(vm: FloraViewModel) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val url = remember { mutableStateOf("") }
    val result = remember { mutableStateOf("") }
    val failed = remember { mutableStateOf(false) }
    // The camera list is read once and replaced after each add or remove.
    val list = remember { mutableStateOf(vm.cameraList()) }
    SettingsGroup("Cameras") {
        list.value.forEach {
            InfoRow(it.name, it.url)
            ActionRow("Remove ${it.name}", tone = ActionTone.DANGER) { scope.launch { removeCameraAndReport(vm, it.name, list, failed, result) } }
        }
        Field(name, Rows.nameHint)
        Field(url, Rows.snapshotLinkHint)
        ActionRow("Add camera", tone = ActionTone.PRIMARY) {
            scope.launch {
                val added = vm.addCamera(name.value, url.value)
                // addCamera gets the raw name, while the messages use the trimmed one.
                val n = name.value.trim()
                // Any result other than SAVED turns the result line to the danger colour.
                failed.value = added != CameraStore.AddResult.SAVED
                // The when covers every AddResult, so a new result will not compile without a
                // message.
                result.value = when (added) {
                    CameraStore.AddResult.SAVED -> "Saved $n"
                    CameraStore.AddResult.INVALID -> "Give it a name and an http or https snapshot link."
                    CameraStore.AddResult.BAD_NAME -> "“$n” is only camera words — give it a name of its own."
                    CameraStore.AddResult.AMBIGUOUS -> "More than one camera goes by $n — remove the one you mean first."
                    CameraStore.AddResult.FULL -> "You have ${Cameras.MAX_CAMERAS} cameras — remove one first."
                    CameraStore.AddResult.NOT_SAVED -> "Couldn’t save $n on this phone — try again."
                }
                // The list is read again after every attempt, whatever its result.
                list.value = vm.cameraList()
            }
        }
        ResultLine(result.value, if (failed.value) Kit.danger else Kit.muted)
    }
}

@Composable
private fun PantryPage(vm: FloraViewModel) {
    val scope = rememberCoroutineScope()
    val item = remember { mutableStateOf("") }
    val amount = remember { mutableStateOf("") }
    val result = remember { mutableStateOf("") }
    val failed = remember { mutableStateOf(false) }
    val list = remember { mutableStateOf(vm.pantryList()) }
    SettingsGroup("Pantry") {
        list.value.forEach {
            InfoRow(it.name, it.qty)
            ActionRow("Remove ${it.name}", tone = ActionTone.DANGER) { scope.launch { removePantryAndReport(vm, it.name, failed, result, list) } }
        }
        Field(item, Rows.itemHint)
        Field(amount, Rows.amountHint)
        ActionRow("Add item", tone = ActionTone.PRIMARY) {
            scope.launch {
                val added = vm.addPantryItem(item.value, amount.value)
                // The wording comes from the view model, given the result and the trimmed item
                // name.
                result.value = vm.pantryAddLine(added, item.value.trim())
                failed.value = added != PantryStore.AddResult.SAVED
                list.value = vm.pantryList()
            }
        }
        ResultLine(result.value, if (failed.value) Kit.danger else Kit.muted)
    }
}

@Composable
private fun HelpPage(vm: FloraViewModel) {
    val scope = rememberCoroutineScope()
    val result = remember { mutableStateOf("") }
    SettingsGroup("How to talk to her", content = Rows.helpLines)
    SettingsGroup("Status colours", content = Rows.legendRows)
    UpdateRows()
    SettingsGroup("Diagnostics") {
        ActionRow("Export diagnostics") {
            // FloraViewModelBuildDiagnosticsExport returns a function, which is invoked inside the
            // coroutine. A null file shows "Export failed.".
            scope.launch { FloraViewModelBuildDiagnosticsExport({ f -> result.value = f?.let { "Saved ${it.path}" } ?: "Export failed." }, vm, "diagnostics")() }
        }
        ResultLine(result.value)
    }
    SettingsGroup("Privacy", content = Rows.privacyRows)
}

/** Opens a system screen; a phone without it leaves the page as it is. */
private fun startSoft(context: Context, start: () -> Unit) {
    // Any throwable from start, such as a missing activity, is caught and answered with a short
    // toast.
    runCatching(start).onFailure { android.widget.Toast.makeText(context, "Not available on this phone.", android.widget.Toast.LENGTH_SHORT).show() }
}
