package online.telderia.floravivo

import java.util.Locale

/**
 * On-device language detection, fully offline.
 *
 * Two signals are used together:
 *  1. Exclusive SCRIPT → a message written entirely in one of the handled
 *     writing systems (Korean, Japanese, Greek, Hebrew, Tamil, Telugu,
 *     Kannada, Malayalam, Thai) is decided by its script.
 *  2. Word SIGNAL → known words/patterns score each language; a marker
 *     language only wins on ≥ 2 matches, never on a single (ambiguous) hit,
 *     and an English function-word check can confirm plain English.
 * Anything ambiguous or too short returns UNKNOWN.
 */
object LanguageDetect {

    enum class Lang(val id: String) {
        UNKNOWN("unknown"),
        ENGLISH("en"), AFRIKAANS("af"),
        ZULU("zu"), XHOSA("xh"), NORTHERN_SOTHO("nso"), SOTHO("st"),
        TSWANA("tn"), SWATI("ss"), TSONGA("ts"), VENDA("ve"), NDEBELE("nr"),
        ARABIC("ar"), BENGALI("bn"), CHINESE("zh"), CANTONESE("yue"),
        CZECH("cs"), DANISH("da"), DUTCH("nl"), FINNISH("fi"),
        FRENCH("fr"), GERMAN("de"), GREEK("el"), HEBREW("he"),
        HINDI("hi"), HUNGARIAN("hu"), INDONESIAN("id"), ITALIAN("it"),
        JAPANESE("ja"), KOREAN("ko"), MALAY("ms"), NORWEGIAN("no"),
        POLISH("pl"), PORTUGUESE("pt"), ROMANIAN("ro"), RUSSIAN("ru"),
        SPANISH("es"), SWEDISH("sv"), TAMIL("ta"), TELUGU("te"),
        THAI("th"), TURKISH("tr"), UKRAINIAN("uk"), URDU("ur"),
        VIETNAMESE("vi"), PERSIAN("fa"), SWAHILI("sw"), SHONA("sn"),
        AMHARIC("am"), FILIPINO("fil"), MARATHI("mr"), GUJARATI("gu"),
        KANNADA("kn"), MALAYALAM("ml"), PUNJABI("pa"), NEPALI("ne"),
        SOMALI("so"), HAUSA("ha"), WELSH("cy"), IRISH("ga");

        companion object {
            /**
             * An unrecognised id maps to UNKNOWN and never throws.
             */
            fun fromId(id: String) = entries.firstOrNull { it.id == id } ?: UNKNOWN
        }
    }

    /** Afrikaans words and short phrases. */
    private val AFR_WORDS = setOf(
        "nie", "jou", "ek", "wat", "gaan", "baie", "dankie", "lekker", "sjoe",
        "moet", "kan", "sal", "het", "hoe", "wanneer", "waar", "hoekom",
        "maar", "ook", "nou", "vandag", "môre", "asseblief", "goed",
        "hoezit", "jammer", "praat", "verstaan", "weet", "dink", "sien",
        "hoor", "mooi", "groot", "klein", "kyk", "hierdie", "daardie",
        "julle", "hulle", "ons", "sleg", "koffie", "eet", "slaap",
        "vriend", "huis", "kar", "werk", "geld", "tyd", "dag", "aand",
        "aarde", "jaar", "weg", "sowat", "letterlik", "dryf", "maan",
        "vertel", "iets", "interessant", "beteken", "klink", "gelede",
        "gevorm", "amper", "altyd", "nooit", "keer", "mense", "ding",
        "dinge", "sonder", "deur", "onder", "oor", "saam", "tussen",
        "voor", "agter", "langs", "binne", "buite", "genoeg", "meer",
        "minder", "eers", "wolkerig", "reën", "weer", "briesie", "aand",
        "middag", "oggend", "wees", "wil", "laat", "hou", "gee", "kry",
        "maak", "vra", "seker", "regtig", "natuurlik", "nogal", "bietjie",
        "sommer", "gaan dit", "hoe gaan", "dit gaan", "is jy", "is dit",
        "van die", "op die"
    )

    /** Common English function words. */
    private val ENG_WORDS = setOf(
        "the", "and", "you", "your", "what", "when", "where", "why", "how",
        "is", "are", "was", "were", "this", "that", "with", "have", "will",
        "would", "should", "could", "thanks", "hello", "please", "about"
    )

    /**
     * High-signal ENGLISH words used to guard the unknown-word fallback: a
     * message is only called English there if it carries at least one of
     * these, so emoji/numbers alone never become English.
     */
    private val ENGLISH_ANCHORS = setOf(
        "it", "its", "okay", "ok", "yes", "sure", "done", "time", "timer",
        "set", "hour", "hours", "second", "seconds", "reminder", "now",
        "today", "tomorrow", "tonight", "here", "there", "not", "cannot",
        "got", "morning", "evening", "afternoon", "monday", "tuesday",
        "wednesday", "thursday", "friday", "saturday", "sunday", "january",
        "february", "march", "may", "june", "july", "august", "october",
        "december"
    )

    /** Neutral ordinal/numeral words that join English speech naturally. */
    private val ORDINAL_WORDS = setOf("th", "st", "nd", "rd")

    /**
     * Letters only, so digits and apostrophes split words. "don't" gives "don" and "t", and "1st"
     * gives "st".
     */
    private val WORD = Regex("[\\p{L}]+")

    /** Distinctive Latin-script words for the other Latin-script languages. */
    private val markers: Map<Lang, Set<String>> = mapOf(
        Lang.FRENCH to setOf("bonjour", "merci", "vous", "votre", "avec",
            "comment", "suis", "nous", "pourquoi"),
        Lang.SPANISH to setOf("hola", "gracias", "usted", "estoy", "quiero",
            "puedes", "tengo", "porque", "como"),
        Lang.PORTUGUESE to setOf("olá", "obrigado", "obrigada", "você",
            "estou", "porque", "como", "também", "não"),
        Lang.GERMAN to setOf("hallo", "danke", "bitte", "ich", "nicht",
            "eine", "einen", "warum", "möchte"),
        Lang.DUTCH to setOf("hallo", "bedankt", "alsjeblieft", "graag",
            "jij", "niet", "waarom", "jouw"),
        Lang.ITALIAN to setOf("ciao", "grazie", "sono", "perché", "voglio",
            "puoi", "questo", "buongiorno"),
        Lang.ZULU to setOf("sawubona", "ngiyabonga", "ngicela", "unjani",
            "ngiyaphila", "yebo"),
        Lang.XHOSA to setOf("molo", "molweni", "enkosi", "ndicela",
            "unjani", "ndiphilile"),
        Lang.SWAHILI to setOf("habari", "asante", "tafadhali", "jambo",
            "ninataka", "nzuri")
    )

    fun detect(text: String): Lang {
        val t = text.take(16_000)          // score a bounded prefix, not megabytes
        val lower = t.lowercase()
        val words = WORD.findAll(lower).map { it.value }.toList()
        // Input with no letters at all, such as emoji or digits, is always UNKNOWN.
        if (words.isEmpty()) return Lang.UNKNOWN

        // 1. Exclusive scripts — decisive and language-specific.
        val letters = lower.filter { it.isLetter() }
        val scripts = letters.map { Character.UnicodeScript.of(it.code) }.toSet()
        // Any single letter outside Latin and Common sends the whole message down the script path,
        // and the message never reaches word scoring. Latin text with one Greek letter has scripts
        // {LATIN, GREEK} and ends as UNKNOWN.
        val nonLatin = scripts.any {
            it != Character.UnicodeScript.LATIN && it != Character.UnicodeScript.COMMON
        }
        if (nonLatin) return scriptLang(letters, scripts).let { lang ->
            // Accept a clear script win even if the message is short ("こんにちは"),
            // but never on a stray lone character.
            if (letters.length >= 2) lang else Lang.UNKNOWN
        }

        // 2. Latin script — word signal.
        val distinct = words.distinct()
        val engCount = distinct.count { it in ENG_WORDS }

        // Marker languages (fr/es/pt/de/nl/it/zu/xh/sw) — confident match as
        // soon as a couple of their distinctive marker words appear.
        val markerHits = markers.mapValues { (_, m) -> distinct.count { it in m } }
        val best = markerHits.filterValues { it >= 2 }
        if (best.isNotEmpty()) {
            // Since best is non-empty here, the max is never null.
            val topCount = best.values.maxOrNull() ?: 0
            // Defer to English only if it has ≥2 hits and beats the best marker.
            if (!(engCount >= 2 && engCount > topCount)) {
                // Markers share words ("porque" and "como" for Spanish and Portuguese, "hallo" for
                // German and Dutch), so a tie at the top count gives UNKNOWN rather than an
                // arbitrary pick.
                val top = best.filterValues { it == topCount }.keys
                if (topCount > engCount) return top.singleOrNull() ?: Lang.UNKNOWN
                return Lang.UNKNOWN
            }
        }

        // Unlike the distinct counts, repeats count here, and each matching phrase adds 2. "hoe
        // gaan dit" scores hoe and gaan (2) plus "hoe gaan" and "gaan dit" (4), so 6. Phrases
        // never match a single regex word, and punctuation next to a phrase ("is jy?") stops it
        // matching.
        val afrCount = words.count { it in AFR_WORDS } +
            // phrase hits (multi-word, need the surrounding spaces to not clash)
            AFR_WORDS.filter { it.contains(' ') }.count { " $lower ".contains(" $it ") } * 2
        val engTotal = words.count { it in ENG_WORDS }
        val afrDistinct = distinct.count { it in AFR_WORDS }
        val hasStrongAfr = words.any { it in setOf("hoezit", "sjoe", "dankie", "lekker") }

        // Afrikaans wins if it shows ≥2 distinct markers (or one strong one)
        // and at least matches the English signal.
        if ((afrDistinct >= 2 || hasStrongAfr) && afrCount >= engTotal) {
            return Lang.AFRIKAANS
        }
        // Plain English: ≥2 distinct English function words, no Afrikaans.
        if (distinct.count { it in ENG_WORDS } >= 2 && afrCount == 0) {
            return Lang.ENGLISH
        }

        // 3. Could this be English the word list missed?
        // Only when there's ZERO signal for any other language, the message is
        // plain ASCII (apart from a few typographic dashes/quotes), short, and
        // reads as English (enough common English words/anchors/ordinals).
        val noOtherSignal = afrCount == 0 && !markerHits.any { it.value >= 1 }
        // Any accented letter fails this check. Digits and punctuation pass.
        val plainAscii = lower.all { it.code < 0x80 || it == '’' || it == '—' || it == '–' }
        // The limit of 14 counts repeated words.
        if (noOtherSignal && plainAscii && words.size <= 14 && englishShare(words)) {
            return Lang.ENGLISH
        }
        return Lang.UNKNOWN
    }

    /**
     * Among the words of at least two letters, requires at least one English
     * anchor and that at least 40% are English words, anchors or ordinals.
     */
    private fun englishShare(words: List<String>): Boolean {
        // Single letters such as "a" or "i" are dropped. The two-letter ordinals survive, so "st"
        // from "1st" still counts.
        val real = words.filter { it.length >= 2 }
        if (real.none { it in ENGLISH_ANCHORS }) return false   // an anchor is mandatory
        val englishish = real.count { w ->
            (w in ENG_WORDS && w !in setOf("is", "was")) || w in ENGLISH_ANCHORS || w in ORDINAL_WORDS
        }
        // This is integer arithmetic for a share of at least 40%. With 5 words and 2 hits, 20 >=
        // 20 passes.
        return englishish * 10 >= real.size * 4                 // ≥40% English hits
    }

    /** Non-Latin languages by the letters present. */
    private fun scriptLang(letters: String, scripts: Set<Character.UnicodeScript>): Lang {
        fun share(test: (Character.UnicodeScript) -> Boolean) =
            letters.count { test(Character.UnicodeScript.of(it.code)) }
        val hangul = share { it == Character.UnicodeScript.HANGUL }
        // Needs at least 2 Hangul letters and 60% of the letters, truncated. With 10 letters, 6
        // must be Hangul.
        if (hangul >= maxOf(2, (letters.length * 0.6).toInt())) return Lang.KOREAN

        val kana = share {
            it == Character.UnicodeScript.HIRAGANA || it == Character.UnicodeScript.KATAKANA
        }
        // At least 2 kana are required, so text written only in Han is not Japanese. Han is not in
        // the list below either, so it ends as UNKNOWN.
        if (kana >= 2) {
            val kanaOrCjk = share {
                it == Character.UnicodeScript.HIRAGANA ||
                    it == Character.UnicodeScript.KATAKANA ||
                    it == Character.UnicodeScript.HAN
            }
            // With 5 letters, 5 × 0.6 = 3, so 3 must be kana or Han.
            if (kanaOrCjk >= letters.length * 0.6) return Lang.JAPANESE
        }

        // Entirely one script → pick the language that owns it.
        return when {
            // Passes only when no other script is present, so mixing in Latin or a second script
            // falls to UNKNOWN.
            scripts.all { it == Character.UnicodeScript.GREEK } -> Lang.GREEK
            scripts.all { it == Character.UnicodeScript.HEBREW } -> Lang.HEBREW
            scripts.all { it == Character.UnicodeScript.TAMIL } -> Lang.TAMIL
            scripts.all { it == Character.UnicodeScript.TELUGU } -> Lang.TELUGU
            scripts.all { it == Character.UnicodeScript.KANNADA } -> Lang.KANNADA
            scripts.all { it == Character.UnicodeScript.MALAYALAM } -> Lang.MALAYALAM
            scripts.all { it == Character.UnicodeScript.THAI } -> Lang.THAI
            else -> Lang.UNKNOWN
        }
    }

    fun locale(lang: Lang): Locale? = LanguageCatalogue.find(lang.id)?.locale
}
