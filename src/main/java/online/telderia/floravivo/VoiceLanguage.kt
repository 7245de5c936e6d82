package online.telderia.floravivo

import online.telderia.floravivo.LanguageDetect.Lang

/**
 * Language matching: keep the conversation in one chosen language.
 *
 * The [Setting] pins the reply mode; [Setting.AUTO] mirrors the user's detected
 * language instead. [plan] decides how the reply is spoken.
 */
object VoiceLanguage {
    /**
     * The id is what gets stored and looked up in LanguageCatalogue and Lang.fromId. Renaming one
     * changes which saved values and catalogue entries match. Ids mix two- and three-letter codes
     * such as "nso", "yue" and "fil".
     */
    enum class Setting(val id: String) {
        AUTO("auto"),
        ENGLISH("en"),
        AFRIKAANS("af"),
        ZULU("zu"),
        XHOSA("xh"),
        NORTHERN_SOTHO("nso"),
        SOTHO("st"),
        TSWANA("tn"),
        SWATI("ss"),
        TSONGA("ts"),
        VENDA("ve"),
        NDEBELE("nr"),
        ARABIC("ar"),
        BENGALI("bn"),
        CHINESE("zh"),
        CANTONESE("yue"),
        CZECH("cs"),
        DANISH("da"),
        DUTCH("nl"),
        FINNISH("fi"),
        FRENCH("fr"),
        GERMAN("de"),
        GREEK("el"),
        HEBREW("he"),
        HINDI("hi"),
        HUNGARIAN("hu"),
        INDONESIAN("id"),
        ITALIAN("it"),
        JAPANESE("ja"),
        KOREAN("ko"),
        MALAY("ms"),
        NORWEGIAN("no"),
        POLISH("pl"),
        PORTUGUESE("pt"),
        ROMANIAN("ro"),
        RUSSIAN("ru"),
        SPANISH("es"),
        SWEDISH("sv"),
        TAMIL("ta"),
        TELUGU("te"),
        THAI("th"),
        TURKISH("tr"),
        UKRAINIAN("uk"),
        URDU("ur"),
        VIETNAMESE("vi"),
        PERSIAN("fa"),
        SWAHILI("sw"),
        SHONA("sn"),
        AMHARIC("am"),
        FILIPINO("fil"),
        MARATHI("mr"),
        GUJARATI("gu"),
        KANNADA("kn"),
        MALAYALAM("ml"),
        PUNJABI("pa"),
        NEPALI("ne"),
        SOMALI("so"),
        HAUSA("ha"),
        WELSH("cy"),
        IRISH("ga");

        /** Label shown in the language menu. */
        val label: String get() = when (this) {
            // AUTO has no catalogue entry. Every other id must exist in LanguageCatalogue, or the
            // !! throws NullPointerException.
            AUTO -> "Match me"
            else -> LanguageCatalogue.find(id)!!.label
        }

        /** The concrete language this setting forces (the reply tongue). */
        val language: Lang get() = Lang.fromId(id)

        companion object {
            // This accepts either the id ("zu") or the enum name ("ZULU"). Null or unrecognised
            // values fall back to ENGLISH, not AUTO.
            fun fromStored(value: String?): Setting =
                Setting.entries.firstOrNull { it.id == value || it.name == value } ?: ENGLISH
        }
    }

    /** What to do about a reply that may not be in a spoken-ready tongue. */
    enum class Action {
        /** Speak the reply in [Plan.speakLocaleLang]. */
        SPEAK_IN_LANGUAGE,
        /** No voice can speak the target — speak a short English disclosure. */
        HONEST_FALLBACK,
    }

    /** The resolved speech plan for one reply. */
    data class Plan(
        /** How to speak the reply. */
        val action: Action,
        /**
         * The language to speak in when [action] is [Action.SPEAK_IN_LANGUAGE]. When the
         * honest fallback applies this is English, and [honestSpokenLine] is what gets spoken.
         */
        val speakLocaleLang: Lang,
    )

    /** Directive prepended to the system prompt so the model writes in the right tongue. */
    fun replyDirective(setting: Setting): String =
        if (setting == Setting.AUTO) "Mirror the user's language. "
        else "Reply in ${setting.label}. "

    /**
     * Speech-recognition language tag for the user's pinned [setting], or null in [Setting.AUTO].
     */
    fun recognitionTag(setting: Setting): String? =
        if (setting == Setting.AUTO) null else LanguageCatalogue.find(setting.id)?.tag

    /** The target reply language: the pinned [setting] wins; [Setting.AUTO] uses [detected]. */
    fun resolveTarget(setting: Setting, detected: Lang): Lang =
        if (setting == Setting.AUTO) detected else setting.language

    /**
     * Decide how to speak a reply of [target]. English is always spoken in English; any other
     * known tongue is spoken when [targetVoiceInstalled]; otherwise an honest English
     * disclosure is spoken ([Action.HONEST_FALLBACK]).
     *
     * [englishVoiceInstalled] is unused.
     */
    @Suppress("UNUSED_PARAMETER")
    fun plan(
        target: Lang,
        targetVoiceInstalled: Boolean,
        englishVoiceInstalled: Boolean,
    ): Plan = when {
        // English is checked first, so it is spoken even when targetVoiceInstalled is false.
        target == Lang.ENGLISH -> Plan(Action.SPEAK_IN_LANGUAGE, Lang.ENGLISH)
        // UNKNOWN is never spoken, even if a voice is reported installed; it takes the honest
        // fallback.
        target != Lang.UNKNOWN && targetVoiceInstalled ->
            Plan(Action.SPEAK_IN_LANGUAGE, target)
        else -> Plan(Action.HONEST_FALLBACK, Lang.ENGLISH)
    }

    /**
     * The short English line spoken when [plan] is [Action.HONEST_FALLBACK]: tell the
     * user the real reply is on screen and why it isn't being spoken aloud.
     */
    fun honestSpokenLine(target: Lang): String {
        val name = if (target == Lang.UNKNOWN) "that language"
        else LanguageCatalogue.find(target.id)?.label ?: "that language"
        // UNKNOWN gets its own line because there is no language to name. A known target missing
        // from the catalogue is still called "that language".
        return if (target == Lang.UNKNOWN) "My reply's on screen. I couldn't identify a matching voice safely."
        else "My reply's on screen. I can't speak $name aloud yet."
    }
}
