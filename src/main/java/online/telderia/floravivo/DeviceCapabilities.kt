/*
 * Turns a fixed set of capability and readiness flags into two texts: a short spoken help answer
 * and a long capability briefing for the model. overview() picks one sentence per capability from
 * the flags, then adds an extra help line from PhoneDataTools only if the answer still fits within
 * MAX_HELP. context() fills the same flags, the face names, the update paragraph and a
 * PhoneDataTools prompt line into one multi-line template, trims its indentation, and appends
 * DictatedPhoneAction.context. The companion object normalises an utterance and checks it for
 * exact membership in fixed phrase sets for help and model questions. The flags are immutable, and
 * each call rebuilds its text from them.
 */
package online.telderia.floravivo

import online.telderia.floravivo.hands.DictatedPhoneAction
import online.telderia.floravivo.phonedata.PhoneDataTools

/**
 * Capability and readiness flags for this Flora, turned into a spoken help overview and
 * into context for the model.
 */
data class DeviceCapabilities(
    val picturesAllowed: Boolean,
    val cameraReady: Boolean,
    val handsInBuild: Boolean,
    val handsConnected: Boolean,
    // Owner face recognition state.
    val ownerFaceEnrolled: Boolean = false,
    val facePresent: Boolean = false,
    val ownerRecognised: Boolean = false,
    // Result of the most recent completed explicit face check (null = none).
    val lastIdentityCheckOwner: Boolean? = null,
    val inboxConnected: Boolean = false,
    val whatsappInstalled: Boolean = false,
) {
    /** Plain-language help, built from the actual abilities this build has. */
    fun overview(): String {
        // Each fixed sentence ends with a trailing space so they join without separators. The last
        // phone-control sentence has no trailing space, which is why the optional help line brings
        // its own leading space.
        val b = StringBuilder()
        b.append("I can open apps, remember things, recognise my owner's face, and use cameras, timers, reminders, music, maths and drawing. ")
        // The face count is read from FacePack.entries at call time, so the spoken number follows
        // whatever entries that enum declares.
        b.append("I have ${FacePack.entries.size} faces. Ask about updates, Wi-Fi, phone sensors, or change my listening pace. ")
        b.append("Say navigate to a place for Google Maps directions. ")
        // Only handsInBuild chooses the trip-card sentence here. handsConnected is not consulted,
        // so a build with hands but no connection still hears the trip-card wording.
        b.append(if (handsInBuild) "Local trip cards need enabled Flora hands and readable Maps details; say track this trip. "
                 else "This version opens Maps; its route details stay in Maps. ")
        // picturesAllowed is checked before cameraReady. For example, picturesAllowed=false with
        // cameraReady=true still says pictures are switched off.
        b.append(if (!picturesAllowed) "Pictures are switched off. "
                 else if (cameraReady) "My cameras are ready. "
                 else "My cameras aren't ready; check permission. ")
        // The branch order matters. A build without hands reports that previews are missing even
        // when inboxConnected is true, and the connected wording appears only when hands are built
        // and the inbox is connected.
        b.append(when {
            !handsInBuild -> "Message previews aren't in this version. "
            // This sentence and the one after it both end with a space, ready for the
            // phone-control sentence.
            inboxConnected -> "Read active notification previews without leaving this page; not full chat history. "
            else -> "Say set up message access for notification previews. "
        })
        // The first matching branch wins: build, then connection, then WhatsApp. whatsappInstalled
        // therefore changes the answer only when hands are both built and connected.
        b.append(when {
            !handsInBuild -> "Full phone control isn't in this version."
            !handsConnected -> "Say set up phone control and enable Flora hands."
            // None of these four sentences ends with a space, because they close the fixed part of
            // the answer.
            !whatsappInstalled -> "Phone control connected. WhatsApp isn't installed, so history search is unavailable."
            else -> "Phone control connected. Say search WhatsApp for a phrase; it opens WhatsApp and returns here."
        })
        // The help line for the current edition is trimmed, and takeIf drops a blank result. When
        // the line is empty, nothing is appended and the length check is skipped.
        PhoneDataTools.helpLine(Edition.current).trim().takeIf { it.isNotEmpty() }?.let {
            // The leading space separates the addition from the phone-control sentence before it,
            // and it counts toward the length limit.
            val addition = " $it"
            // Keep the whole answer within MAX_HELP characters.
            if (b.length + addition.length <= MAX_HELP) b.append(addition)
        }
        // Only the optional addition is limited; the fixed sentences are always returned whole,
        // even if they alone exceed MAX_HELP. For example, 450 fixed characters plus a
        // 149-character help line gives an addition of 150 and a total of 600, so it is appended.
        // With 451 fixed characters the total is 601, and the line is dropped.
        return b.toString()
    }

    /** Capability context for the model, built from the current flags. */
    fun context(): String {
        // Display names are joined with comma and space in enum declaration order, so three packs
        // named A, B and C give "A, B, C".
        val faces = FacePack.entries.joinToString(", ") { it.displayName }
        // Templates are filled in before trimIndent runs, so the lines inside interpolated values
        // count toward the minimum indent that gets removed. The WhatsApp sentence is chosen by
        // checking in order: not installed, then no hands in the build, then hands not connected,
        // then the full search wording. A null lastIdentityCheckOwner prints "none".
        // DictatedPhoneAction.context is concatenated after trimming, so its own text is not
        // re-indented.
        return """
        [Live app capabilities, supplied by Flora itself]
        Opening installed apps and switching the torch are available without Flora hands.
        Timers, reminders, music/video search and on-device memory are implemented by the app.
        Cosmetic face styles: $faces, each with six animated moods.
        Face canvas is implemented on this same page. Say open your sketchpad for finger drawing,
        show <question> on your face for maths workings/text/diagrams, or back to your face to close it.
        Undo/Clear/Back and Talk/Stop stay available. Explicit image URLs from the user can be displayed;
        you cannot invent or fetch image URLs yourself. Do not claim arbitrary image search/generation.
        Visual answers remain part of this conversation; private message repeats stay local.
        Diagrams are illustrative and calculations beyond local arithmetic need checking.
        Explicit local commands: list your faces, which face are you using, use the cat face, switch your face to Bitbot.
        These change only Flora's appearance, never biometric face enrolment or recognition.
        Pictures when asked: $picturesAllowed. Camera service ready: $cameraReady.
        Full phone control included: $handsInBuild. Flora hands connected: $handsConnected.
        Local background notification reader included: $handsInBuild. Connected: $inboxConnected.
        Explicit requests such as "what is on Telegram" or "read my WhatsApp messages" are handled locally,
        from currently active notification previews, without leaving Flora, marking chats read or sending anything.
        Supported preview sources: Telegram, WhatsApp, Signal, Gmail, Outlook and Messages.
        Full chat history, muted messages and hidden previews are unavailable through this notification reader.
        Standard WhatsApp launchable on THIS device: $whatsappInstalled.
        ${if (!whatsappInstalled)
            "WhatsApp is not installed here. Its native message-history search/chat-list read is unavailable on this device. Do not offer it as a current ability or imply installing/signing in by chatting."
        else if (!handsInBuild)
            "This build has no native WhatsApp message-history search/chat-list reader."
        else if (!handsConnected)
            "WhatsApp is installed, but native history search/chat-list reads need connected Flora hands."
        else "Search WhatsApp for <phrase> searches actual WhatsApp message history, briefly opens WhatsApp and returns to Flora with visible matching snippets. Check all my WhatsApp messages reads visible chat-list previews."}
        Neither promises every account message, deleted history, locked chats or full truncated message bodies. Never call UI history reads invisible background reads.
        If included but disconnected, say "set up message access" and enable Flora message previews.
        Ordinary looking/listening starts quietly. Spoken words appear on screen; the ordinary brain receives the finished utterance. An explicitly started live voice session instead streams audio continuously.
        Local configuration commands: use quick responses / use balanced responses / use thinking responses.
        These request real provider reasoning settings when supported; Thinking may take longer, a non-reasoning model may use defaults.
        Use ChatGPT / use DeepSeek / use OpenRouter model <exact-id> selects a configured provider only after a small successful test.
        Missing keys and unverified model IDs leave the current choice unchanged. Never claim to install keys or subscribe by chatting.
        Use ElevenLabs voices / use phone voice selects speech output. ElevenLabs needs the owner's encrypted phone key and a chosen available voice.
        Use ElevenLabs voice <name> selects a uniquely named loaded voice; phone voice is the fallback on output failure.
        Which models are free / which model is cheapest fetches the live public OpenRouter text-model catalog, not the owner's account allowance.
        Free means currently zero catalog token prices with account quotas, not unlimited use, tested quality or support from every direct provider.
        Turn on model news / turn off model news controls phone-side checks about every two hours, Android may defer them in Doze.
        Tell me your AI news reads unread catalog changes. News never changes the chosen model automatically and is quiet unless new information exists.
        Optional live voice supports two distinct connections: OpenAI Realtime and GPT-Live 1, each requiring the user's OpenAI API key and credits.
        GPT-Live can listen and speak together, with optional tentative timely corrections. It streams all microphone audio to OpenAI only during an explicitly started visible live session.
        Ordinary recognition and conversation remain separate. Never claim an active live connection without actual app state.
        Live caption fragments are not completed requests, saved memories or authority for actions. Review task stops GPT-Live and lets the user edit and explicitly submit a phone, network or memory request.
        Scroll, tap, type, read screen, back/home, notifications, screenshot and lock need connected Flora hands.
        If phone control is included but disconnected, tell them to say "set up phone control".
        Never deny opening apps because full phone control is disconnected.
        The app executes explicit spoken requests such as "open WhatsApp" or "scroll down".
        "Close WhatsApp", "leave this app" and "back to Flora" leave the foreground app and return to Flora full screen; they never force-stop or uninstall an app.
        With connected Flora hands, a small Flora face stays above other apps with actual listening/thinking/speaking status, Talk and Stop. Tap the small face to return full screen.
        ${updateContext()}
        Floating Flora uses the same selected face style; the Face button cycles styles silently.
        Check your network reports actual Android connection details locally. Find network cameras runs a
        bounded ONVIF discovery on the active Wi-Fi, not a complete device inventory or camera login.
        Diagnose Wi-Fi reports current connection evidence, including VPN, captive portal and radio details when Android exposes them.
        Find network devices discovers advertised services for a short bounded period; it does not enumerate every device.
        In Setup, Phone & network, check one specified local host and port with optional normal TLS identity verification.
        Router and NAS checks support explicit read-only operations and guided setup. They do not silently log in or change settings.
        List phone sensors shows Android's reported sensor inventory. Read phone sensors samples supported motion/environment sensors for two seconds.
        Sensor readings and network reports are handled locally. Missing hardware, permission or a reading is not evidence of a fault.
        You can choose Flora as Android's default assistant in Setup. This does not grant other permissions or enable continuous listening.
        Local network results stay local; do not invent addresses, connected cameras or camera credentials.
        ${PhoneDataTools.promptLine(Edition.current)}
        Tapo viewing needs a supported model, enabled RTSP/ONVIF and its separate local Camera Account.
        No Tapo stream or smart-home actuator is connected by merely asking about it.
        A chat reply cannot itself perform a phone action. Never claim one happened without an app result.
        For cameras, emit the LOOK token only when pictures are allowed and the camera is ready.
        Without an attached image in THIS turn, never say you looked, saw them, took a picture or are taking one.
        Face identity comes from the app's live recognition result, never your guess from an image.
        Owner face profile enrolled: $ownerFaceEnrolled. Current usable face: $facePresent. Current live owner match: $ownerRecognised.
        Most recent completed explicit face check in this session: ${lastIdentityCheckOwner?.let { if (it) "owner confirmed" else "owner not confirmed" } ?: "none"}.
        That completed check is conversation history, never current authorisation; current live flags above take precedence for who is in view now.
        Explain your abilities as Flora in plain language: "I can recognise my owner's face on this phone."
        Do not describe internal plumbing such as "unless the app gives me a result".
        If asked about the previous check, acknowledge what it confirmed; do not pretend you never got it.
    """.trimIndent() + "\n" + DictatedPhoneAction.context
    }

    // Continuation lines keep the surrounding indent; context() trims it together with its own.
    private fun updateContext() = """Explicit local update commands: check for updates, update yourself, continue your update.
        These check this app's own release feed. Public and private channels cannot replace each other.
        Private updates require locally provisioned release-only access. Android confirms each install through this app's current updater.
        Metadata checks do not automatically download or install. A stopped download cannot install later;
        after a session is committed, Android's own confirmation is separate from voice Stop."""

    /**
     * These members are reachable without an instance, so input can be classified before any
     * capability flags exist.
     */
    companion object {
        /**
         * Caps the spoken help only at the point where the optional PhoneDataTools line would be
         * appended; see overview().
         */
        const val MAX_HELP = 600

        /**
         * Lowercases the text, removes question marks, exclamation marks, full stops and commas,
         * collapses runs of whitespace to one space, trims, and then strips a leading "hey flora "
         * or "flora ". For example, "Hey  Flora, what can you do?" becomes "hey flora what can you
         * do" and then "what can you do". Apostrophes and other punctuation are kept, so "what's"
         * stays as it is. Because "hey flora " is removed before "flora ", a single greeting is
         * stripped, not both. The callers compare the result by exact set membership, so any extra
         * word, such as "please", makes the match fail.
         */
        private fun norm(s: String) = s.lowercase().replace(Regex("[?!.,]"), "")
            .replace(Regex("\\s+"), " ").trim()
            .removePrefix("hey flora ").removePrefix("flora ")

        /** Recognise the "what can you do?" question, phrased a few ways. */
        fun isHelp(s: String) = norm(s) in setOf(
            "what can you do", "what can you do for me", "what are your capabilities",
            "what tools do you have", "tell me what you can do", "help me use you",
            "what can you do with this phone its cameras and messages",
        )

        /** Recognise a question about which model is powering her. */
        fun isModelQuestion(s: String) = norm(s) in setOf(
            "what model is your main brain", "what model are you using",
            "which model are you using", "what is your main brain", "what brain are you using",
            "which ai are you using",
        )
    }
}
