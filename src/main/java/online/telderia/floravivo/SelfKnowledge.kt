/*
 * Decides whether a line of user text is a question about the assistant itself and, if so, answers
 * it from a caller-supplied State instead of asking a chat model. topic normalises the text and
 * lets device-status questions, fixed capability phrasings and command parsers claim it first. It
 * then rejects text that lacks a first- or second-person word or a recognised question opener, or
 * that asks for a concrete task, and finally maps keywords to a Topic. answer chains topic into
 * describe, which fills fixed sentences from State, with offline supplying the shared
 * offline-model sentence; liveReference depends only on the edition and reports no current state.
 */
package online.telderia.floravivo

import java.util.Locale

import online.telderia.floravivo.hands.PhoneIntent
import online.telderia.floravivo.offline.ModelState
import online.telderia.floravivo.offline.OfflineSetupStatus
import online.telderia.floravivo.pantry.PantryIntent

/**
 * Deterministic answers to first-person capability, privacy and service questions.
 *
 * Questions are answered from supplied facts about this running build; the model is not asked.
 */
object SelfKnowledge {

    /**
     * Kinds of self-question that describe can answer, one reply branch per constant. UNKNOWN is
     * chosen only for payment, purchase, booking, transfer or unlock requests and for leftover
     * "are you able to" or "do you support" questions; its reply refuses to claim the ability.
     */
    enum class Topic {
        OVERVIEW,
        OFFLINE,
        BRAIN,
        COST,
        VOICE,
        LIVE,
        FACE,
        LOOK,
        MEMORY,
        TIMERS,
        CALENDAR,
        CONTACTS,
        PHONE,
        MESSAGES,
        MAPS,
        MEDIA,
        NETWORK,
        SENSORS,
        PANTRY,
        APPEARANCE,
        UPDATES,
        PRIVACY,
        UNKNOWN,
    }

    /**
     * Snapshot of facts about the running build and its permissions, supplied by the caller on
     * every answer call. Nothing here is read back from the model. Booleans default to false,
     * counts to zero and provider to empty, so any fact the caller omits is reported as off,
     * missing or not ready.
     */
    data class State(
        val edition: Edition,
        val device: DeviceCapabilities,
        val model: ModelState = ModelState.Absent(),
        val offlineEnabled: Boolean = false,
        val internet: Boolean = false,
        val directReady: Boolean = false,
        val keysSaved: Boolean = false,
        val hubPaired: Boolean = false,
        val provider: String = "",
        val microphoneAllowed: Boolean = false,
        val offlineSpeechReady: Boolean = false,
        val dictation: DictationProvider = DictationProvider.OFFLINE,
        val androidRecognition: Boolean = false,
        val language: String = "English",
        val liveEnabled: Boolean = false,
        val liveActive: Boolean = false,
        val liveEngine: String = "OpenAI Realtime",
        val liveCredentials: Boolean = false,
        val naturalVoice: Boolean = false,
        val elevenEnabled: Boolean = false,
        val calendarAllowed: Boolean = false,
        val contactsAllowed: Boolean = false,
        val exactAlarmsAllowed: Boolean = false,
        val memoryCount: Int = 0,
        val automaticMemory: Boolean = false,
        val selfUpdating: Boolean = edition.advanced,
    ) {
        /**
         * Recomputed from model and offlineEnabled on every access rather than stored, so it
         * always agrees with the two fields it is built from.
         */
        val local: OfflineSetupStatus
            get() = OfflineSetupStatus.of(model, offlineEnabled)

        /**
         * True when either online route exists; the BRAIN, COST and OFFLINE-related wording treat
         * a direct provider and a paired hub alike here.
         */
        val onlineConfigured: Boolean
            get() = directReady || hubPaired
    }

    /**
     * Returns null when the text should not be treated as a self-question, which lets answer
     * return null as well. The checks run in a fixed order, and each early return decides the
     * result. Example: "Hey Flora, can you hear me?" normalises to "can you hear me". It passes
     * the pronoun and opener checks, hits none of the task filters, and the first keyword arm it
     * matches is the voice one, so the result is VOICE.
     */
    fun topic(text: String): Topic? {
        val q = norm(text)
        // Receives the raw text, not the normalised q. Any non-null result yields null here, so
        // device-status questions never become capability answers.
        DeviceStatusAnswer.topic(text)?.let { return null }
        if (DeviceCapabilities.isModelQuestion(q)) return Topic.BRAIN
        if (DeviceCapabilities.isHelp(q)) return Topic.OVERVIEW
        // Exact whole-string match after normalisation. Extra words such as "what can you do
        // today" miss this set and fall through to the keyword rules.
        if (q in setOf(
                "who are you",
                "what are you",
                "tell me about yourself",
                "can you tell me about yourself",
                "what is flora",
                "what can you do",
                "what can you do for me",
                "what are your capabilities",
                "tell me what you can do",
                "help me use you",
                "what tools do you have",
                "how do i use you",
            )
        ) {
            return Topic.OVERVIEW
        }

        // These three general capability phrasings are matched before the command parsers below.
        // Because of that, "can you set timers" is answered as TIMERS even if a parser would also
        // accept it.
        if (Regex("^can you (?:open|launch|start) (?:apps|applications|other apps)(?: offline)?$").matches(q)) {
            return Topic.PHONE
        }
        if (Regex("^can you play (?:music|videos?|songs?|media)(?: offline)?$").matches(q)) {
            return Topic.MEDIA
        }
        if (Regex("^can you set (?:timers|alarms|reminders)(?: offline)?$").matches(q)) {
            return Topic.TIMERS
        }

        // Any parser that recognises a command makes this return null, so real commands are not
        // answered with a capability description. The raw text is passed, not q.
        if (PhoneIntent.parse(text) != null ||
            TimerIntent.parse(text) != null ||
            MediaIntent.parse(text) != null ||
            PantryIntent.parse(text) != null
        ) return null

        // Requires a first- or second-person word or the assistant's name. "what is the weather"
        // stops here with null.
        if (!Regex("\\b(you|your|yourself|flora|i|my)\\b").containsMatchIn(q)) return null
        // The text must also start with a recognised question opener. "i like your face" contains
        // "your" but no opener, so it returns null. Bare "which" counts as an opener.
        if (!Regex(
                "^(?:can(?:'t)? you|cannot you|do you (?:have|offer|include|support|use|need|remember|read|recognise|recognize|control|work|open|save|learn|understand|hear|listen|play|cost|charge)|are you (?:able|capable|using|free|paid|online|offline|connected|listening|running|basic|advanced)|what (?:can|do|are) you|what (?:is|are|does) your|which|how (?:do|can) i (?:use|configure|set up|enable|disable|update|pair|connect|learn|enrol|enroll)|how (?:do|can|does) (?:you|your)|how much (?:do you|does your)|why (?:can't|cannot|don't|do) you|tell me about your)\\b",
            ).containsMatchIn(q)
        ) return null
        // A specific open target such as "can you open the camera" is a command, not a capability
        // question. The lookahead lets only generic app wording through.
        if (Regex("^can you (?:open|launch|start) (?!apps?$|applications?$|other apps?$).+").matches(q)) return null
        // A timer request that names a number or time unit is treated as a request to act, so it
        // returns null.
        if (Regex("^can you (?:set|start) (?:a |an )?(?:timer|alarm|reminder).*(?:\\d|minutes?|hours?|seconds?).*").matches(q)) return null

        // Task requests return null. The lookahead still lets "can you tell me about your memory"
        // or "can you explain how you listen" through to topic matching.
        if (Regex("^can you (?:tell me|explain|calculate|work out|help me write) (?!about (?:your|yourself)|your |how you ).+").matches(q)) return null
        if (Regex("^can you (?:write|compose|draft|summarise|summarize|translate|sing|recite|compare|review|recommend|solve|answer)\\b.*").matches(q)) return null
        if (Regex("^can you look at (?:me|this|that|what i(?:'m| am)).*").matches(q)) return null
        if (FaceIdentityQuestion.matches(q)) return null
        // Questions about stored content, such as "what do you know about cats", are left to other
        // handling. Only the generic "do you remember things" form survives the next check.
        if (Regex("^what do you (?:remember|know) (?:about|of)\\b.*").matches(q)) return null
        if (Regex("^do you remember (?!things?$|memories$|information$).+").matches(q)) return null
        if (Regex("^can you (?:remember|save|forget) (?:that|this|my|the|a|an)\\b.*").matches(q)) return null
        if (Regex("^can you play (?!music$|videos?$|songs?$|media$).+").matches(q)) return null
        // Edits and searches with an object phrase return null. This check runs before the face
        // rules: "can you change your face to the cat" stops here because of "to", while "can you
        // change your face style" reaches the keyword rules. "send money" is excluded so that it
        // reaches the UNKNOWN rule below.
        if (Regex("^can you (?:add|delete|remove|send(?! money\\b)|reply|find|search|change|learn) .+\\b(?:to|for|that|this|my|the|called|named|by)\\b.*").matches(q)) return null

        // Payment, booking and unlock questions always get the UNKNOWN reply, which never claims
        // the ability.
        if (Regex("^can(?:'t)? you (?:pay|buy|book|transfer|send money|unlock)\\b.*").matches(q)) return Topic.UNKNOWN

        // The first matching arm wins, so the order is a priority list. "how much does your live
        // voice cost" matches both the cost and live patterns and becomes COST.
        return when {
            Regex("\\b(cost|costs|paid|pay|money|free|billing|charges?)\\b").containsMatchIn(q) -> Topic.COST
            Regex("\\b(live voice|live conversation|realtime|real time)\\b").containsMatchIn(q) -> Topic.LIVE
            // Both patterns contain "face", so one mention of a face satisfies both; otherwise a
            // recognition word needs a person word. "can you recognise people" becomes FACE, and a
            // style word such as "change" or "cat" turns the result into APPEARANCE.
            Regex("\\b(face|faces|recogni[sz]e|recognition)\\b").containsMatchIn(q) &&
                Regex("\\b(face|faces|owner|people|person|me)\\b").containsMatchIn(q) ->
                if (Regex("\\b(change|style|appearance|cat|bitbot|colou?r|look like)\\b").containsMatchIn(q)) {
                    Topic.APPEARANCE
                } else {
                    Topic.FACE
                }

            Regex("\\b(speech|voice|hear|listen|listening|mishear|understand me|talk|talking|transcri[a-z]*)\\b")
                .containsMatchIn(q) -> Topic.VOICE

            // BRAIN is also returned earlier whenever DeviceCapabilities classifies q as a model
            // question; this arm catches the rest.
            Regex("\\b(brain|model|ai key|api key)\\b").containsMatchIn(q) -> Topic.BRAIN
            Regex("\\b(pictures?|photos?|images?|cameras?|see)\\b").containsMatchIn(q) -> Topic.LOOK
            Regex("\\b(remember|memories|memory|forget|backup|back up|restore)\\b").containsMatchIn(q) -> Topic.MEMORY
            Regex("\\b(calendar|appointments?|events?)\\b").containsMatchIn(q) -> Topic.CALENDAR
            Regex("\\b(contacts?|phone numbers?|email addresses?)\\b").containsMatchIn(q) -> Topic.CONTACTS
            Regex("\\b(timers?|alarms?|reminders?)\\b").containsMatchIn(q) -> Topic.TIMERS
            Regex("\\b(messages?|notifications?|whatsapp|telegram|inbox)\\b").containsMatchIn(q) -> Topic.MESSAGES
            Regex("\\b(control|accessibility|screen|torch|apps|applications)\\b").containsMatchIn(q) -> Topic.PHONE
            Regex("\\b(maps?|navigate|navigation|directions|trip)\\b").containsMatchIn(q) -> Topic.MAPS
            Regex("\\b(music|songs?|videos?|youtube)\\b").containsMatchIn(q) -> Topic.MEDIA
            Regex("\\b(wi-fi|wifi|network|routers?|nas)\\b").containsMatchIn(q) -> Topic.NETWORK
            Regex("\\b(sensors?|battery|orientation|light|temperature)\\b").containsMatchIn(q) -> Topic.SENSORS
            Regex("\\b(pantry|cupboard)\\b").containsMatchIn(q) -> Topic.PANTRY
            // Edition words count here, so "are you basic" passes the opener check and becomes
            // UPDATES.
            Regex("\\b(updates?|version|basic|advanced|edition)\\b").containsMatchIn(q) -> Topic.UPDATES
            Regex("\\b(privacy|private|data|secrets?|credentials?)\\b").containsMatchIn(q) -> Topic.PRIVACY
            // OFFLINE is checked near the end, so "can you work offline" lands here only when no
            // earlier keyword matches. "can you play music offline" was already taken as MEDIA
            // above.
            Regex("\\b(offline|internet|without (?:an? )?(?:ai |api )?key|airplane mode)\\b").containsMatchIn(q) -> Topic.OFFLINE
            // Leftover ability questions get the refusal reply rather than null, so they are not
            // passed on.
            q.startsWith("are you able to ") || q.startsWith("do you support ") -> Topic.UNKNOWN
            else -> null
        }
    }

    /**
     * Returns null exactly when topic does. The reply text depends only on the Topic and the
     * supplied State.
     */
    fun answer(text: String, state: State): String? =
        topic(text)?.let { describe(it, state) }

    /**
     * Built only from the edition flags, with no permissions, model state or memory count. It
     * tells the reader not to invent those states and to use ordinary Talk or Type for an exact
     * local answer.
     */
    fun liveReference(edition: Edition): String =
        "App capability reference: this is Flora ${if (edition.basic) "Basic" else "Advanced"}. Outside this Live session, the app offers local help, typing, maths, timers, reminders, memory, local face recognition and appearance settings. Calendar tools are ${if (edition.calendarTools) "included" else "not included"}; contact lookup is ${if (edition.contactsTools) "included" else "not included"}. The optional 2.6 GB offline chat model needs download and checksum verification; it cannot interpret images or browse the web. Offline chat inference and local help need no AI-provider credits. Configured online chat, vision, transcription, Live voice and ElevenLabs can incur account fees. These are app features, not tools available to this Live session. No current permission, model readiness, enrollment, saved memory or account balance is supplied here. Do not invent their state. For an exact offline local answer, leave Live voice and use ordinary Talk or Type to ask about the feature. Live voice itself requires internet and a configured OpenAI API account; a downloaded local model cannot provide it."

    /**
     * Punctuation becomes spaces and whitespace runs collapse before trimming. "Hey Flora, help?"
     * therefore becomes "hey flora help" and then "help". Each prefix is removed at most once and
     * in this order, so "please flora ..." keeps "flora ".
     */
    private fun norm(text: String): String =
        text.lowercase()
            .replace('’', '\'')
            .replace(Regex("[?!.,]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
            .removePrefix("hey flora ")
            .removePrefix("flora ")
            .removePrefix("please ")

    /**
     * Every Topic has a branch, so this when is exhaustive and always returns text. Variable parts
     * come only from State, its edition and device, and offline.
     */
    fun describe(topic: Topic, s: State): String = when (topic) {
        Topic.OVERVIEW -> {
            "I'm Flora ${if (s.edition.basic) "Basic" else "Advanced"}. I have local help, " +
                "typing, maths, timers, reminders, memory, face recognition and appearance " +
                "settings. Phone control, messages and cameras need their own access and setup. " +
                offline(s) + " Ask about voice, Live voice, pictures, memory, phone control " +
                "or costs for the exact limits."
        }
        Topic.OFFLINE -> {
            offline(s) + " Local help and supported local commands do not need an AI key. The local model cannot understand pictures or search the web. A downloaded model does not disable a configured online brain."
        }
        // The local model is named only when it is ready and either there is no internet or no
        // online route. With internet and a direct provider the reply names the provider; a blank
        // provider reads as "your selected provider".
        Topic.BRAIN -> {
            when {
                s.local.ready && (!s.internet || !s.onlineConfigured) ->
                    "My available chat brain is the downloaded Gemma 4 E2B on this phone. " +
                        "No AI key is needed for its local replies."

                s.directReady -> {
                    val route = if (s.internet) "I normally try that first." else "There is no validated internet connection right now."
                    "My configured online brain is ${s.provider.ifBlank { "your selected provider" }}. $route ${offline(s)}"
                }

                // Reached only when directReady is false, so a paired hub is described without
                // naming its model.
                s.hubPaired ->
                    "A hub is paired; its exact model is controlled by that hub, not verified here. ${offline(s)}"

                else -> offline(s)
            }
        }
        // The middle sentence switches on onlineConfigured, so a direct provider and a paired hub
        // get the same wording.
        Topic.COST -> {
            "No shared paid AI key is supplied by this app. Local help and local-model " +
                "inference use no AI-provider credits. The optional model is about 2.6 GB; " +
                "storage and download data are still needed. " +
                if (s.onlineConfigured) {
                    "An online brain is configured here and can use its provider or hub account; downloading the local model does not force offline-only use. "
                } else {
                    "No active online chat brain is configured here. "
                } +
                "Optional online chat, vision, transcription, Live voice and ElevenLabs can " +
                "use account credits or fees. Phone online voice/recognition may use internet. " +
                "I cannot verify your account's bill."
        }
        // Each sentence reflects one State flag. For output, elevenEnabled is checked before
        // naturalVoice, so with both on only the ElevenLabs sentence appears.
        Topic.VOICE -> {
            val mic = if (s.microphoneAllowed) {
                "Microphone permission is allowed. "
            } else {
                "Allow microphone access when Android asks after you tap Talk. "
            }
            // Any non-OFFLINE provider is named by its enum constant name in lowercase.
            val dictation = if (s.dictation == DictationProvider.OFFLINE) {
                "Captured-utterance cloud transcription is off. "
            } else {
                "You selected ${s.dictation.name.lowercase()} transcription; it can upload captured speech with your configured account when online. "
            }
            "Ordinary Talk and Live voice are different. $mic$dictation" +
                if (s.offlineSpeechReady) {
                    "The bundled English recognizer is ready on this phone. "
                } else {
                    "The bundled English recognizer is not ready yet. "
                } +
                "Language choice is ${s.language}. " +
                if (s.androidRecognition) {
                    "Android recognition backup is enabled and may use its service's network. "
                } else {
                    "Android recognition backup is off. "
                } +
                "Change these in Setup, Talking & listening. Say give me more time for patient " +
                "listening, or tap Type to correct words. " +
                if (s.elevenEnabled) {
                    "ElevenLabs output is enabled and can use its account credits."
                } else if (s.naturalVoice) {
                    "Natural voice is enabled and may use the phone's online voice service."
                } else {
                    "Natural voice is off; spoken output needs an installed matching offline phone voice."
                }
        }
        // liveActive is tested before liveEnabled, so an active session is reported even when the
        // switch flag is false.
        Topic.LIVE -> {
            "${s.liveEngine} is selected for Live voice. " +
                when {
                    s.liveActive -> "A Live session is active. "
                    s.liveEnabled -> "The Live voice switch is on; no active session is confirmed. "
                    else -> "The Live voice switch is off. "
                } +
                "It needs internet, microphone permission and your own OpenAI API key and " +
                "credits. ChatGPT dictation sign-in is a separate option, not a Live voice " +
                "credential. " +
                if (s.liveCredentials) {
                    "Credentials are configured, but this does not prove that the account works. "
                } else {
                    "Its required account credentials are not configured. "
                } +
                "The downloaded offline chat model does not provide Live voice. Configure it " +
                "in Setup, Talking & listening."
        }
        // Reports enrollment and camera readiness from DeviceCapabilities and states that an
        // enrolled template is not a current recognition.
        Topic.FACE -> {
            "Face recognition is local and separate from an online brain or my cosmetic face " +
                "style. " +
                if (s.device.ownerFaceEnrolled) {
                    "An owner face is enrolled. "
                } else {
                    "No owner face is enrolled; use Setup, Your face to learn it with the owner present. "
                } +
                if (s.device.cameraReady) {
                    "The camera service is ready. "
                } else {
                    "The camera service is not ready; check camera permission and work level. "
                } +
                "A learned template is not proof that you are recognised now. Ask do you " +
                "recognise me for a current check; recognition never authorises replacing a " +
                "saved face."
        }
        // The two device flags are reported independently. Both are needed for a real camera look,
        // as the first sentence says.
        Topic.LOOK -> {
            "I can take a real camera look only with camera access and Pictures when I ask " +
                "enabled. Pictures are ${if (s.device.picturesAllowed) "enabled" else "off"}; " +
                "the camera service is ${if (s.device.cameraReady) "ready" else "not ready"}. " +
                "The offline chat model cannot interpret images. Image description needs a " +
                "configured image-capable online provider or hub and can use its account. " +
                "Setup, Talking & listening controls pictures; say look at what I'm holding " +
                "for a real request. I do not generate or invent picture captures."
        }
        // Automatic learning is described as enabled only when automaticMemory and directReady are
        // both true. A hub-only setup gets the "not confirmed" sentence.
        Topic.MEMORY -> {
            "I have ${s.memoryCount} local memories reported by this app. " +
                if (s.automaticMemory && s.directReady) {
                    "Automatic learning is enabled for the configured Direct path. "
                } else {
                    "General automatic learning is not confirmed for this route; a keyless local reply is not a save receipt. "
                } +
                "Open Setup, Memory to view and use the supported backup/restore. That backup " +
                "is not a complete app backup: it does not transfer encrypted keys or face " +
                "enrollment. A model saying it remembered something is not proof of a " +
                "successful save; only the app's save result is."
        }
        // Only exactAlarmsAllowed varies here. Without it the reply warns that delivery can be
        // late and points to the running settings.
        Topic.TIMERS -> {
            "Timers and reminders are handled locally; no chat-model key is needed to set " +
                "one. Say set a timer for five minutes. " +
                if (s.exactAlarmsAllowed) {
                    "Android currently allows exact alarms. "
                } else {
                    "Exact alarm access is not allowed; delivery can be late. Check Setup, " +
                        "Keep Flora running. "
                } +
                "A reminder is set only after the app confirms saving/scheduling it."
        }
        // The edition gate comes first, so calendar permission is mentioned only when the edition
        // includes calendar tools.
        Topic.CALENDAR -> {
            if (!s.edition.calendarTools) {
                "Calendar tools are not included in this edition."
            } else {
                "Calendar tools are included. " +
                    if (s.calendarAllowed) {
                        "Calendar permission is allowed."
                    } else {
                        "Calendar permission still needs approval."
                    } +
                    " Ask what's on my calendar to read, or explicitly ask to add an event. " +
                    "Adding needs your confirmation; I must not claim it was saved until the " +
                    "calendar provider confirms."
            }
        }
        // Same gating as the calendar: without contactsTools the permission flag is never read.
        Topic.CONTACTS -> {
            if (!s.edition.contactsTools) {
                "Contact lookup is not included in Basic. Advanced offers it after contacts " +
                    "permission. I cannot read your contacts in this edition."
            } else {
                "Advanced includes local contact lookup. " +
                    if (s.contactsAllowed) {
                        "Contacts permission is allowed."
                    } else {
                        "Allow contacts permission for the lookup to work."
                    } +
                    " Explicitly ask for a person's number or email; this is not permission " +
                    "to send a message or disclose the whole address book."
            }
        }
        // handsInBuild is checked before handsConnected, so a build without that component never
        // reports it as connected.
        Topic.PHONE -> {
            "Opening installed apps and the torch have local commands. Full screen control " +
                "needs Flora hands: " +
                when {
                    !s.device.handsInBuild -> "not included in this build. "
                    s.device.handsConnected -> "connected here. "
                    else -> "not connected; use Setup, Phone control. "
                } +
                if (s.edition.basic) {
                    "Basic accepts phone actions from your own explicit commands, not " +
                        "model-generated actions. "
                } else {
                    "Advanced supports additional constrained model-assisted phone actions; " +
                        "that is not unrestricted permission. "
                } +
                "Protected or uncertain actions need their own confirmation. Asking about an " +
                "ability does not mean I performed it."
        }
        // The history-search sentence needs both an installed app and connected hands; either one
        // missing gives the "also needs" wording.
        Topic.MESSAGES -> {
            "I can read supported active notification previews only after message access is " +
                "enabled. " +
                if (s.device.inboxConnected) {
                    "That reader is connected. "
                } else {
                    "It is not connected; use Setup, Phone control and message access. "
                } +
                "This does not include all chat history, muted or hidden content. " +
                if (s.device.whatsappInstalled && s.device.handsConnected) {
                    "WhatsApp history search can use visible app screens through connected Flora hands."
                } else {
                    "WhatsApp history search also needs installed WhatsApp and connected Flora hands."
                }
        }
        // Only handsConnected varies; the routing wording is fixed.
        Topic.MAPS -> {
            "I can open Google Maps for directions. Routing, downloaded maps and internet " +
                "availability belong to Google Maps, not my offline model. " +
                if (s.device.handsConnected) {
                    "Local trip cards can read supported visible Maps details through Flora hands."
                } else {
                    "Trip cards need connected Flora hands and readable Maps details; that access is not confirmed here."
                }
        }
        // Fixed text with no State input.
        Topic.MEDIA -> {
            "I can open supported music/video searches in their apps. Those apps control " +
                "playback, network needs and subscriptions. My offline chat model does not " +
                "download or generate music/video, and opening a search is not proof that " +
                "playback began."
        }
        // Fixed text with no State input.
        Topic.NETWORK -> {
            "Setup, Phone tools has local network status and explicit bounded discovery/diagnostic " +
                "tools. Discovery results are untrusted observations, not proof that a device is " +
                "safe. Router/NAS access needs a supported connector and your own explicit setup; " +
                "I cannot promise universal support or change router settings merely by chatting."
        }
        // Fixed text with no State input.
        Topic.SENSORS -> {
            "Setup, Phone tools, Phone sensors shows sensors actually reported by this phone and " +
                "supports explicit sampling. Missing hardware stays unavailable. A sensor reading " +
                "is not a calibrated medical or safety measurement."
        }
        // Fixed text with no State input.
        Topic.PANTRY -> {
            "The pantry is a local list: explicitly say add milk to the pantry or what's in " +
                "my pantry. It does not magically inspect cupboards. Picture-based help separately " +
                "needs camera consent and an image-capable online brain."
        }
        // The style count is read from FacePack.entries at call time, so it follows that enum
        // without edits here.
        Topic.APPEARANCE -> {
            "I have ${FacePack.entries.size} cosmetic face styles and personality/look controls " +
                "in Setup, Personality & look. Say list your faces or use the cat face. These " +
                "change my appearance, never stored biometric enrollment."
        }
        // selfUpdating defaults to edition.advanced but can be set separately. When it is true,
        // the fixed text describes the website Advanced build and the package.
        Topic.UPDATES -> {
            if (!s.selfUpdating) {
                "This ${if (s.edition.basic) "Basic" else "Advanced"} build uses Google Play updates; I do not install website APK updates. Basic and Advanced share a codebase but some features differ. Existing app data must be protected before changing editions."
            } else {
                "This is Advanced, package online.telderia.floravivo. This website edition has its own signed update feed; Android confirms installation. Basic uses Google Play and has different permissions/features. A planned Play-distributed Advanced artifact would use Play updates; that channel is not established by this website build."
            }
        }
        // Fixed text with no State input.
        Topic.PRIVACY -> {
            "I can describe configured features without printing credentials, names or " +
                "biometric templates. Local-model inference stays on this phone; that does not " +
                "make the whole app network-silent. Explicit online chat, vision, voice, hub " +
                "and enabled integrations have their own data paths. Review Setup and the " +
                "privacy page. I cannot certify every service's billing or privacy behavior " +
                "from here."
        }
        // Returned only for the UNKNOWN topic; it points the user back to the overview question or
        // Setup.
        Topic.UNKNOWN -> {
            "That is not a verified feature in my local capability reference. I won't claim I " +
                "can do it or that I have done it. Ask what can you do, or check Setup for " +
                "supported features and access."
        }
    }

    /**
     * Shared offline-model sentence used by OVERVIEW, OFFLINE, BRAIN and BRAIN's fallback.
     * Readiness from local wins first; a Ready model that local does not report as ready is
     * described as switched off. An Absent model with saved partial bytes reads as a paused
     * download. Absent with zero bytes, or any other state, gets the download instructions.
     */
    private fun offline(s: State): String = when {
        s.local.ready -> "The verified offline brain is enabled and ready for local chat."
        s.model is ModelState.Ready -> "The offline brain is installed but switched off; turn on Use offline brain in Setup, Brain."
        s.model is ModelState.Unverified -> "The saved offline brain must be verified in Setup, Brain before it can answer."
        s.model is ModelState.Downloading -> "The offline brain is downloading; it cannot answer until the download and checksum check finish."
        s.model is ModelState.Verifying -> "The saved offline brain is being checked; wait for verification to finish."
        s.model is ModelState.Failed -> "The offline brain is unavailable after a failed download or verification. Open Setup, Brain for the error and retry options."
        s.model is ModelState.Absent && s.model.partialBytes > 0L -> "The offline download is paused. Open Setup, Brain and resume it."
        else -> "No offline chat model is ready. In Setup, Brain, choose Download offline brain; about 2.6 GB over Wi-Fi, with no AI key needed."
    }
}
