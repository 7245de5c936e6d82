/*
 * Lists the languages offered for voice input and output and answers, for a given ElevenLabs model
 * name, whether that model speaks a language. It also gives the language hint to send and a note
 * for the screen. Every query starts by looking up a language by its id. For the v4 and v3 models
 * the answer comes from the entry's own flags. For eleven_flash_v2_5 and eleven_multilingual_v2 it
 * comes from a fixed set of ids instead. The TTS hint and the note are both built on top of that
 * support check.
 */
package online.telderia.floravivo

import java.util.Locale

/**
 * Languages offered for voice input and output, with their support by the
 * ElevenLabs speech models.
 */
object LanguageCatalogue {
    /**
     * Support flags default to true and ttsCode defaults to id, so an entry only spells out its
     * exceptions. For example, Spec("zu", …, v3 = false) ends up with ttsCode "zu", v4 true and v3
     * false.
     */
    data class Spec(
        val id: String,
        val label: String,
        val tag: String,
        val iso3: String,
        /** Language code used as the TTS hint, or null when none is given. */
        val ttsCode: String? = id,
        val v4: Boolean = true,
        val v3: Boolean = true,
        val scribe: Boolean = true,
    ) {
        /**
         * Built from tag on each read rather than from id. For example, "es-419" gives Spanish
         * with the Latin America region, and the "no" entry resolves through "nb".
         */
        val locale: Locale get() = Locale.forLanguageTag(tag)
    }

    /**
     * The id is the lookup key and may differ from tag and iso3. For example, Norwegian has id
     * "no" but tag "nb", so callers must pass the id.
     */
    val specs: List<Spec> = listOf(
        Spec("en", "English", "en-ZA", "eng"),
        Spec("af", "Afrikaans", "af-ZA", "afr"),
        Spec("zu", "isiZulu", "zu-ZA", "zul", v3 = false),
        Spec("xh", "isiXhosa", "xh-ZA", "xho", v4 = false, v3 = false),
        Spec("nso", "Sepedi / Northern Sotho", "nso-ZA", "nso", ttsCode = null, v4 = false, v3 = false),

        Spec("st", "Sesotho", "st-ZA", "sot", v4 = false, v3 = false, scribe = false),
        Spec("tn", "Setswana", "tn-ZA", "tsn", v4 = false, v3 = false, scribe = false),
        Spec("ss", "siSwati", "ss-ZA", "ssw", v4 = false, v3 = false, scribe = false),
        Spec("ts", "XiTsonga", "ts-ZA", "tso", v4 = false, v3 = false, scribe = false),
        Spec("ve", "Tshivenda", "ve-ZA", "ven", v4 = false, v3 = false, scribe = false),
        Spec("nr", "isiNdebele", "nr-ZA", "nbl", v4 = false, v3 = false, scribe = false),

        Spec("ar", "Arabic", "ar", "ara"),
        Spec("bn", "Bengali", "bn", "ben"),
        Spec("zh", "Mandarin Chinese", "zh-CN", "cmn"),
        Spec("yue", "Cantonese", "yue-HK", "yue", ttsCode = null, v3 = false),
        Spec("cs", "Czech", "cs", "ces"), Spec("da", "Danish", "da", "dan"),
        Spec("nl", "Dutch", "nl", "nld"), Spec("fi", "Finnish", "fi", "fin"),
        Spec("fr", "French", "fr", "fra"), Spec("de", "German", "de", "deu"),
        Spec("el", "Greek", "el", "ell"), Spec("he", "Hebrew", "he", "heb"),
        Spec("hi", "Hindi", "hi", "hin"), Spec("hu", "Hungarian", "hu", "hun"),
        Spec("id", "Indonesian", "id", "ind"), Spec("it", "Italian", "it", "ita"),
        Spec("ja", "Japanese", "ja", "jpn"), Spec("ko", "Korean", "ko", "kor"),
        Spec("ms", "Malay", "ms", "msa"), Spec("no", "Norwegian", "nb", "nob"),
        Spec("pl", "Polish", "pl", "pol"), Spec("pt", "Portuguese (Brazil)", "pt-BR", "por"),
        Spec("ro", "Romanian", "ro", "ron"), Spec("ru", "Russian", "ru", "rus"),
        Spec("es", "Spanish (Latin America)", "es-419", "spa"), Spec("sv", "Swedish", "sv", "swe"),
        Spec("ta", "Tamil", "ta", "tam"), Spec("te", "Telugu", "te", "tel"),
        Spec("th", "Thai", "th", "tha"), Spec("tr", "Turkish", "tr", "tur"),
        Spec("uk", "Ukrainian", "uk", "ukr"), Spec("ur", "Urdu", "ur", "urd"),
        Spec("vi", "Vietnamese", "vi", "vie"), Spec("fa", "Persian", "fa", "fas"),
        Spec("sw", "Swahili", "sw", "swa"),
        Spec("sn", "Shona", "sn-ZW", "sna", v3 = false),
        Spec("am", "Amharic", "am", "amh", v3 = false),
        Spec("fil", "Filipino", "fil-PH", "fil", ttsCode = null),
        Spec("mr", "Marathi", "mr", "mar"), Spec("gu", "Gujarati", "gu", "guj"),
        Spec("kn", "Kannada", "kn", "kan"), Spec("ml", "Malayalam", "ml", "mal"),
        Spec("pa", "Punjabi", "pa", "pan"), Spec("ne", "Nepali", "ne", "nep"),
        Spec("so", "Somali", "so", "som"), Spec("ha", "Hausa", "ha", "hau"),
        Spec("cy", "Welsh", "cy", "cym"), Spec("ga", "Irish", "ga", "gle", v4 = false),
    )

    /**
     * If two entries shared an id, associateBy would keep the later one.
     */
    private val byId = specs.associateBy { it.id }
    /**
     * Gives null for a null id or one not in the list.
     */
    fun find(id: String?): Spec? = byId[id]

    // Languages accepted by eleven_multilingual_v2 (and, with a few more, eleven_flash_v2_5).
    private val legacy = setOf(
        "en", "ja", "zh", "de", "hi", "fr", "ko", "pt", "it", "es", "id", "nl", "tr", "fil",
        "pl", "sv", "bg", "ro", "ar", "cs", "el", "fi", "hr", "ms", "sk", "da", "ta", "uk", "ru",
    )

    fun supportsTts(model: String, id: String?): Boolean {
        // An id without an entry is unsupported under every model. This is why ids in the legacy
        // set with no entry here, such as "bg", never return true.
        val spec = find(id) ?: return false
        // An unrecognised model name returns false. For example, with id "vi", eleven_flash_v2_5
        // returns true through its extra set, while eleven_multilingual_v2 returns false.
        return when (model) {
            "eleven_v4" -> spec.v4
            "eleven_v4_turbo" -> spec.v4
            "eleven_v3" -> spec.v3
            "eleven_flash_v2_5" -> id in legacy || id in setOf("hu", "no", "vi")
            "eleven_multilingual_v2" -> id in legacy
            else -> false
        }
    }

    /** TTS language hint; null for eleven_multilingual_v2 or an unsupported language. */
    fun ttsHint(model: String, id: String?): String? =
        if (model == "eleven_multilingual_v2" || !supportsTts(model, id)) null else find(id)?.ttsCode

    /** Note on how the chosen language is supported by the selected model. */
    fun choiceNote(setting: VoiceLanguage.Setting, model: String): String = when {
        // AUTO is checked first, so its id is never passed to supportsTts.
        setting == VoiceLanguage.Setting.AUTO ->
            "Device language detection where available; uncertain replies stay on screen."
        // A null or unknown id fails this check and falls through to the "does not list" note.
        supportsTts(model, setting.id) ->
            "Selected ElevenLabs model supports this language; phone voice depends on installed voices."
        else ->
            "Selected ElevenLabs model does not list this language; phone voice requires an installed voice."
    }
}
