package online.telderia.floravivo

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** Encrypted preferences for the persona and related settings. */
class PersonaStore(context: Context) {

    /**
     * Read once at construction and combined with the stored edge when frontCameraEdge is
     * resolved.
     */
    private val deviceModel: String = Build.MODEL

    private val prefs: SharedPreferences

    init {
        // The application context keeps this store from holding on to an Activity passed in as
        // context.
        val masterKey = MasterKey.Builder(context.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        // Key names are encrypted with deterministic AES-SIV, so the same name always finds the
        // same stored entry; values use AES-GCM. Changing the file name "flora_persona" starts
        // from empty settings.
        prefs = EncryptedSharedPreferences.create(
            context.applicationContext, "flora_persona", masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /**
     * Accessors go straight to prefs each time; apply() updates memory at once and writes to disk
     * in the background, so a read right after a set sees the new value.
     */
    var persona: Persona
        get() = Persona.fromId(prefs.getString(KEY_PERSONA, null))
        set(value) { prefs.edit().putString(KEY_PERSONA, value.id).apply() }

    /**
     * Clamped on both write and read, so a value stored out of range, and the default of 45, still
     * come back within PersonaContract's bounds.
     */
    var boldness: Int
        get() = PersonaContract.clampBoldness(prefs.getInt(KEY_BOLDNESS, PersonaEffects.DEFAULT_BOLDNESS))
        set(value) { prefs.edit().putInt(KEY_BOLDNESS, PersonaContract.clampBoldness(value)).apply() }

    var naturalVoice: Boolean
        get() = prefs.getBoolean(KEY_NATURAL_VOICE, true)
        set(value) { prefs.edit().putBoolean(KEY_NATURAL_VOICE, value).apply() }

    var conversationMode: Boolean
        get() = prefs.getBoolean(KEY_CONVERSATION_MODE, false)
        set(value) { prefs.edit().putBoolean(KEY_CONVERSATION_MODE, value).apply() }

    var lookToListen: Boolean
        get() = prefs.getBoolean(KEY_LOOK_TO_LISTEN, true)
        set(value) { prefs.edit().putBoolean(KEY_LOOK_TO_LISTEN, value).apply() }

    /** Whether Flora may look at a picture when the user asks. Default on. */
    var picturesWhenAsked: Boolean
        get() = prefs.getBoolean(KEY_PICTURES_WHEN_ASKED, true)
        set(value) { prefs.edit().putBoolean(KEY_PICTURES_WHEN_ASKED, value).apply() }

    /** Gesture cues; the default comes from the current edition. */
    var gestureCues: Boolean
        get() = prefs.getBoolean(KEY_GESTURE_CUES, Edition.current.gestureCuesDefault)
        set(value) { prefs.edit().putBoolean(KEY_GESTURE_CUES, value).apply() }

    /** Use the platform speech recognizer; the default comes from the current edition. */
    var platformRecognizer: Boolean
        get() = prefs.getBoolean(KEY_PLATFORM_RECOGNIZER, Edition.current.platformRecognizerDefault)
        set(value) { prefs.edit().putBoolean(KEY_PLATFORM_RECOGNIZER, value).apply() }

    /** Fast Mode. Off by default. */
    var fastMode: Boolean
        get() = prefs.getBoolean(KEY_FAST_MODE, false)
        set(value) { prefs.edit().putBoolean(KEY_FAST_MODE, value).apply() }

    /** Dictation transcription provider (see [DictationProvider]). The stored
     *  value is resolved together with the older `chatgpt_dictation` toggle. */
    var dictationProvider: DictationProvider
        get() = DictationProvider.fromStored(
            prefs.getString(KEY_DICTATION_PROVIDER, null),
            legacyChatGptEnabled = prefs.getBoolean(KEY_CHATGPT_DICTATION, false),
        )
        set(value) { prefs.edit().putString(KEY_DICTATION_PROVIDER, value.id).apply() }

    /** Back-compat view over [dictationProvider]: true only for the ChatGPT
     *  provider. Setting false maps to Offline. */
    var chatGptDictation: Boolean
        get() = dictationProvider == DictationProvider.CHATGPT
        set(value) {
            // Writes only dictation_provider; the older chatgpt_dictation key is left as stored.
            // Setting false always stores OFFLINE, replacing any provider other than ChatGPT as
            // well.
            dictationProvider = if (value) DictationProvider.CHATGPT else DictationProvider.OFFLINE
        }

    /** Native on-phone live voice. Default off. */
    var nativeLiveVoice: Boolean
        get() = prefs.getBoolean("native_live_voice", false)
        set(value) { prefs.edit().putBoolean("native_live_voice", value).apply() }

    /** Which native live voice engine to use. Stored by id. */
    var liveVoiceEngine: LiveVoiceEngine
        get() = LiveVoiceEngine.fromStored(prefs.getString("live_voice_engine", null))
        set(value) { prefs.edit().putString("live_voice_engine", value.id).apply() }

    /** Live, timely corrections. Default off. */
    var liveTimelyCorrections: Boolean
        get() = prefs.getBoolean("live_timely_corrections", false)
        set(value) { prefs.edit().putBoolean("live_timely_corrections", value).apply() }

    /** Show Flora as a floating companion. Default on. */
    var floatingCompanion: Boolean
        get() = prefs.getBoolean("floating_companion", true)
        set(value) { prefs.edit().putBoolean("floating_companion", value).apply() }

    /** Preferred platform TTS voice name ("" ⇒ default). */
    var ttsVoice: String
        get() = prefs.getString(KEY_TTS_VOICE, "") ?: ""
        set(value) { prefs.edit().putString(KEY_TTS_VOICE, value).apply() }

    /** The UI/reply language. Falls back to English if the stored value can't be read. */
    var language: VoiceLanguage.Setting
        get() = runCatching {
            // runCatching also covers a value stored under this key with a non-String type, which
            // makes getString throw.
            VoiceLanguage.Setting.fromStored(prefs.getString(KEY_LANGUAGE, null))
        }.getOrDefault(VoiceLanguage.Setting.ENGLISH)
        set(value) { prefs.edit().putString(KEY_LANGUAGE, value.id).apply() }

    /** The face pack drawn on Flora's squircle. Stored by id; falls back to
     *  the default pack if the stored value can't be read. */
    var facePack: FacePack
        get() = runCatching { FacePack.fromId(prefs.getString(KEY_FACE_PACK, null)) }
            .getOrDefault(FacePack.DEFAULT)
        set(value) { prefs.edit().putString(KEY_FACE_PACK, value.id).apply() }

    /** The palette applied to Flora's squircle. */
    var faceColor: FaceColor
        get() = runCatching { FaceColor.fromId(prefs.getString(KEY_FACE_COLOR, null)) }
            .getOrDefault(FaceColor.DEFAULT)
        set(value) { prefs.edit().putString(KEY_FACE_COLOR, value.id).apply() }

    /**
     * These strings are the stored key names; changing one orphans the saved value, and its getter
     * falls back to the default.
     */
    private companion object {
        const val KEY_PERSONA = "persona_mode"
        const val KEY_BOLDNESS = "persona_boldness"
        const val KEY_NATURAL_VOICE = "natural_voice"
        const val KEY_CONVERSATION_MODE = "conversation_mode"
        const val KEY_LOOK_TO_LISTEN = "look_to_listen"
        const val KEY_PICTURES_WHEN_ASKED = "pictures_when_asked"
        const val KEY_GESTURE_CUES = "gesture_cues"
        const val KEY_PLATFORM_RECOGNIZER = "platform_recognizer"
        const val KEY_FAST_MODE = "fast_mode"
        const val KEY_DICTATION_PROVIDER = "dictation_provider"
        const val KEY_CHATGPT_DICTATION = "chatgpt_dictation"
        const val KEY_TTS_VOICE = "tts_voice"
        const val KEY_LANGUAGE = "language_setting"
        const val KEY_FACE_PACK = "face_pack"
        const val KEY_FACE_COLOR = "face_color"
    }

    /** Screen edge holding the front camera in portrait, resolved from the
     *  stored value and the device model. */
    var frontCameraEdge: CameraMount.Edge
        get() = CameraMount.fromId(
            prefs.getString("front_camera_edge_portrait", null),
            deviceModel,
        )
        set(value) { prefs.edit().putString("front_camera_edge_portrait", value.name).apply() }
}
