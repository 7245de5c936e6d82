/*
 * Answers short spoken questions locally: clock and date, square roots, unit conversions,
 * percentages and plain arithmetic. Each answer is a Result holding the sentence to speak and, for
 * maths, the lines of working. answer tries the handlers in a fixed order, and the first non-null
 * Result wins, so null from a handler only passes the text on to the next one. For arithmetic,
 * number runs are first normalised, then the text is tokenised, reordered into postfix form and
 * evaluated on a stack. formatNumber and formattedRelation decide the three-decimal display and
 * whether a value is reported as exact or approximate.
 */
package online.telderia.floravivo

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.time.ZonedDateTime
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.abs
import kotlin.math.sqrt

object QuickAnswer {

    /**
     * Holds the reply to speak and its working lines; workings stays empty for clock, date and
     * unit answers.
     */
    data class Result(val spoken: String, val workings: List<String> = emptyList())

    /**
     * now defaults to the current zoned time and is used only by the clock and date handlers.
     */
    fun answer(said: String, now: ZonedDateTime = ZonedDateTime.now()): Result? {
        /**
         * Overlong input is refused before any regex runs.
         */
        if (said.length > 200) return null

        /**
         * Clock and date phrases are matched on the raw text, before number normalisation.
         */
        clockAnswer(said, now)?.let { return it }

        DateMath.answer(said, now)?.let { return it }

        /**
         * Null from normaliseNumbers means a malformed grouped number, and that ends the whole
         * lookup, not just the maths handlers.
         */
        val q = normaliseNumbers(said.trim()) ?: return null
        /**
         * Text that is empty after trimming and normalisation gets no answer.
         */
        if (q.isEmpty() || q.length > 200) return null

        /**
         * The first handler to return a Result wins, so square roots and conversions are tried
         * before the general arithmetic parser.
         */
        squareRoot(q)?.let { return it }
        unitConversion(q)?.let { return it }
        percentOf(q)?.let { return it }
        /**
         * Arithmetic is the last resort, and its null becomes the overall null.
         */
        return arithmetic(q)
    }

    /**
     * Compares the whole request with fixed phrasings after lowercasing it and turning the
     * typographic apostrophe into a plain one; text longer than 60 characters is skipped.
     */
    fun clockAnswer(said: String, now: ZonedDateTime): Result? {
        val q = said.trim().lowercase(Locale.ROOT).replace('\u2019', '\'').trimEnd().trim()
        if (q.isEmpty() || q.length > 60) return null
        if (TIME_Q.matches(q)) {
            // Converts the 24-hour clock to 12-hour: hour 0 gives 12 AM, hour 12 gives 12 PM, and
            // 13:05 gives "1:05 PM".
            val h12 = ((now.hour % 12).let { if (it == 0) 12 else it })
            // Locale.ROOT keeps ASCII digits whatever the default locale is.
            val mm = "%02d".format(Locale.ROOT, now.minute)
            val ap = if (now.hour < 12) "AM" else "PM"
            return Result("$h12:$mm $ap")
        }
        if (DATE_Q.matches(q)) {
            // English names are used whatever the default locale is, giving replies shaped like
            // "weekday, day month year." with the day unpadded.
            val dow = now.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH)
            val mon = now.month.getDisplayName(TextStyle.FULL, Locale.ENGLISH)
            return Result("$dow, ${now.dayOfMonth} $mon ${now.year}.")
        }
        return null
    }

    /**
     * Maths-only entry point, with no clock, date or unit handling. A trailing "show the work"
     * request is removed before matching, and percent questions are answered only when the whole
     * text is a single "N% of M" or "N percent of M" phrase.
     */
    fun canvasMath(said: String): Result? {
        if (said.length > 200) return null
        val q = normaliseNumbers(said.trim()) ?: return null
        // SHOW_WORK_TAIL matches only at the end and needs a ?, . or ! before the "show the work"
        // words.
        val bare = q.trimEnd(*charArrayOf()).replace(SHOW_WORK_TAIL, "")
        squareRoot(bare)?.let { return it }
        arithmetic(bare)?.let { return it }
        if (PERCENT_OF_ONLY.matches(bare)) return percentOf(bare)
        return null
    }

    /**
     * Accepts only non-negative decimals given as "square root of N" or "√N", optionally after a
     * cue word.
     */
    private fun squareRoot(raw: String): Result? {
        val q = raw.trim().trimEnd().replace(SHOW_WORK_TAIL, "")
        val m = SQRT_Q.matchEntire(q) ?: return null
        // A value that will not parse, or falls outside 0 to 1e9, returns null so the other
        // handlers can try.
        val n = m.groupValues[1].toDoubleOrNull()?.takeIf { it.isFinite() && it in 0.0..1e9 } ?: return null
        val root = sqrt(n)
        val nStr = plain(n)
        val nInt = n.toLong()
        // Non-integer radicands are not simplified: 2.25 gives 1.5, and since 1.5·1.5 equals 2.25
        // exactly and formats back as 1.5, it is reported with "=".
        if (n != nInt.toDouble()) {
            val isPerfect = root * root == n
            val verb = if (isPerfect && formatNumber(root).toDoubleOrNull() == root) "=" else ""
            return Result(
                "The square root of ${plain(n)}${if (verb == "") "approximately " else ""}${formatNumber(root)}.",
                listOf("$nStr $verb ${formatNumber(root)}"),
            )
        }
        // Pull square factors out of the radicand: n = outside² · value.
        var value = nInt
        var outside = 1L
        var inside = 2L
        // Trial division by each square up to value. For 72, 4 divides once (value 18, outside 2),
        // then 9 divides once (value 2, outside 6), and the loop stops because 16 > 2, giving 6√2.
        while (inside * inside <= value) {
            while (value % (inside * inside) == 0L) {
                value /= inside * inside
                outside *= inside
            }
            inside += 1
        }
        // Perfect squares finish with value 1 (for 49, outside is 7) and are spoken without
        // "approximately". Zero is caught here because the loop leaves value at 0.
        if (n == 0.0 || value == 1L) {
            val simplified = if (n == 0.0) "0" else outside.toString()
            return Result("The square root of ${plain(n)}$simplified.", listOf("$nStr = $simplified"))
        }
        // Without a square factor (outside stays 1) the radicand is shown unchanged, as with 10;
        // otherwise the workings give the factorisation, the simplified form and the decimal
        // value.
        val simplified = if (outside < 2L) nStr else "$outside$value"
        val workings = if (outside < 2L) {
            listOf("$nStr${formatNumber(root)}")
        } else {
            listOf("$nStr${outside * outside}$value)", "= $simplified", formatNumber(root))
        }
        // For 72 the reply reads "6 times the square root of 2, approximately 8.485."
        val spoken = if (outside < 2L) {
            "The square root of ${plain(n)}"
        } else {
            "$outside times the square root of $value"
        }
        return Result("$spoken, approximately ${formatNumber(root)}.", workings)
    }

    /**
     * Rebuilds the text run by run. A NUMERIC_RUN match containing commas, spaces or no-break
     * spaces must match GROUPED_NUMBER and loses those separators; other runs and the text between
     * runs are copied unchanged.
     */
    private fun normaliseNumbers(raw: String): String? {
        val out = StringBuilder(raw.length)
        var from = 0
        for (m in NUMERIC_RUN.findAll(raw)) {
            val token = m.value
            val grouped = token.any { it == ',' || it == ' ' || it == '\u00A0' }
            if (grouped) {
                if (!GROUPED_NUMBER.matches(token)) return null
                val next = raw.getOrNull(m.range.last + 1)
                // A run grouped with spaces and immediately followed by '/' makes the whole input
                // unanswerable.
                if (token.any { it == ' ' || it == '\u00A0' } && next == '/') return null
            }
            out.append(raw, from, m.range.first)
            out.append(if (grouped) token.filter { it != ',' && it != ' ' && it != '\u00A0' } else token)
            from = m.range.last + 1
        }
        out.append(raw, from, raw.length)
        // CURRENCY_PREFIX matches are removed only after all runs have been rebuilt.
        return CURRENCY_PREFIX.replace(out.toString(), "")
    }

    /**
     * Accepts "N% of M" or "N percent of M" with an optional cue; matchEntire makes the phrase
     * cover the whole string.
     */
    private fun percentOf(s: String): Result? {
        val q = s.trim().trimEnd().trim()
        val m = PERCENT_OF.matchEntire(q) ?: PERCENT_WORD_OF.matchEntire(q) ?: return null
        val percent = m.groupValues[1].toDoubleOrNull()?.takeIf { it.isFinite() } ?: return null
        val base = m.groupValues[2].toDoubleOrNull()?.takeIf { it.isFinite() } ?: return null
        // 50% of 30 gives 0.5·30 = 15, spoken as "15" because the formatted result is exact. The
        // three working lines are built from the percentage, the base and the fraction
        // percent/100.
        val result = percent / 100.0 * base
        // Large finite operands can overflow to infinity, and then no answer is given.
        if (!result.isFinite()) return null
        val relation = formattedRelation(result, percent, base)
        val fraction = percent / 100
        return Result(
            spokenNumber(result, relation == ""),
            listOf(
                "${plain(percent)}${plain(base)}",
                "${plain(percent)}${plain(fraction)}",
                "${plain(base)}${plain(fraction)} $relation ${formatNumber(result)}",
            ),
        )
    }

    /**
     * Strips one leading cue such as "how many" or "convert". It then tries "Q unit to unit" and,
     * if that fails, "unit in Q unit", as in "how many feet are in 2 miles".
     */
    private fun unitConversion(sRaw: String): Result? {
        val q = sRaw.trim().trimEnd().trim().replaceFirst(CONVERSION_CUE, "")
        CONVERT_TO.matchEntire(q)?.let { m ->
            val qty = m.groupValues[1].toDoubleOrNull() ?: return@let
            val from = normaliseUnitWord(m.groupValues[2]) ?: return@let
            val to = normaliseUnitWord(m.groupValues[3]) ?: return@let
            convert(qty, from, to)?.let { return it }
        }
        CONVERT_REVERSED.matchEntire(q)?.let { m ->
            val to = normaliseUnitWord(m.groupValues[1]) ?: return@let
            val qty = m.groupValues[2].toDoubleOrNull() ?: return@let
            val from = normaliseUnitWord(m.groupValues[3]) ?: return@let
            convert(qty, from, to)?.let { return it }
        }
        return null
    }

    /**
     * The word must equal a UNITS key exactly after trimming and lowercasing; anything else yields
     * null.
     */
    private fun normaliseUnitWord(raw: String): String? =
        raw.trim().lowercase(Locale.ROOT).let { word -> UNIT_NAMES.firstOrNull { it == word } }

    /**
     * Returns null for unknown units or for units of different dimensions, such as metres to
     * grams.
     */
    private fun convert(qty: Double, fromName: String?, toName: String?): Result? {
        if (!qty.isFinite() || fromName == null || toName == null) return null
        val from = UNITS[fromName] ?: return null
        val to = UNITS[toName] ?: return null
        if (from.dim != to.dim) return null
        // Non-temperature units scale through their dimension's base: 3 km to metres is 3·1000/1 =
        // 3000.
        val out = when (from.dim) {
            Dim.TEMPERATURE -> {
                val c = if (fromName.startsWith("")) qty else (qty - 32) * 5 / 9
                if (toName.startsWith("")) c else c * 9 / 5 + 32
            }
            else -> qty * from.toBase / to.toBase
        }
        if (!out.isFinite()) return null
        // "about" is added when rounding moved the value by more than a 1e-12 relative tolerance.
        // For example, 5 miles to km gives 8.04672, which is spoken as "about 8.05".
        val rounded = roundForSpeech(out)
        val rounding = if (abs(rounded - out) > kotlin.math.max(1.0, abs(out)) * 1e-12) "about " else ""
        // The quantity goes through formatNumber, but the result goes through plain, so the result
        // keeps exactly the digits roundForSpeech left.
        return Result("${formatNumber(qty)} ${unitWords(fromName, qty)} is $rounding${plain(rounded)} ${unitWords(toName, rounded)}")
    }

    /**
     * Keeps two decimals for zero and magnitudes of at least 1, and three significant digits below
     * that, both HALF_UP on the decimal form. So 12.345 becomes 12.35 and 0.004567 becomes
     * 0.00457.
     */
    private fun roundForSpeech(v: Double): Double {
        require(v.isFinite())
        val bd = BigDecimal.valueOf(v)
        return if (v == 0.0 || abs(v) >= 1.0) {
            bd.setScale(2, RoundingMode.HALF_UP).toDouble()
        } else {
            bd.round(MathContext(3)).toDouble()
        }
    }

    /**
     * Shortest decimal form of the double, with no exponent or trailing zeros: 3000.0 gives "3000"
     * and 0.5 gives "0.5".
     */
    private fun plain(v: Double): String {
        require(v.isFinite())
        return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString()
    }

    /**
     * The spoken word is chosen by the unit's factor and dimension rather than by its key, so all
     * aliases of a unit share one word. A pair not in the table falls back to the key itself.
     */
    private fun unitWords(name: String, v: Double): String {
        val singular = v == 1.0
        val unitKey = UNITS[name]?.toBase to UNITS[name]?.dim
        val word = when (unitKey) {
            0.001 to Dim.LENGTH -> "millimetre"
            0.01 to Dim.LENGTH -> "centimetre"
            1.0 to Dim.LENGTH -> "metre"
            1000.0 to Dim.LENGTH -> "kilometre"
            0.3048 to Dim.LENGTH -> "foot"
            0.9144 to Dim.LENGTH -> "yard"
            1609.344 to Dim.LENGTH -> "mile"
            0.0254 to Dim.LENGTH -> "inch"
            1.0 to Dim.VOLUME -> "millilitre"
            1000.0 to Dim.VOLUME -> "litre"
            236.588 to Dim.VOLUME -> ""
            14.7868 to Dim.VOLUME -> "tablespoon"
            4.92892 to Dim.VOLUME -> "teaspoon"
            29.5735 to Dim.VOLUME -> "fluid ounce"
            3785.41 to Dim.VOLUME -> "gallon"
            473.176 to Dim.VOLUME -> "pint"
            1.0 to Dim.MASS -> "gram"
            1000.0 to Dim.MASS -> "kilogram"
            453.592 to Dim.MASS -> "pound"
            28.3495 to Dim.MASS -> "ounce"
            else -> null
        }
        val base = UNITS[name]
        // Temperatures are named separately because both temperature units share the factor 1.0.
        if (base?.dim == Dim.TEMPERATURE) {
            return (if (singular) "degree " else "degrees ") + if (name.startsWith("")) "Celsius" else "Fahrenheit"
        }
        if (word == null) return name
        // Only exactly 1.0 counts as singular, so 1.5 feet and 0 metres are plural; feet and
        // inches are the irregular plurals.
        if (singular) return word
        return when (word) {
            "foot" -> "feet"
            "inch" -> "inches"
            else -> word + "s"
        }
    }

    /**
     * Proceeds only with a leading cue word, an operator symbol in the raw text, or a bare "N word
     * M" phrase such as "12 plus 5". Operator words then become symbols, and the expression is
     * parsed and evaluated.
     */
    private fun arithmetic(sRaw: String): Result? {
        var s = sRaw.trim().trimEnd()
        val cued = MATH_CUE.containsMatchIn(s)
        if (cued) s = MATH_CUE.replaceFirst(s, "")
        if (!cued && !HAS_OPERATOR_SYMBOL.containsMatchIn(sRaw) && !BARE_WORD_SUM.matches(s)) return null
        // After the cue is stripped, the text must still contain an operator word or symbol.
        if (!HAS_OPERATOR_WORD.containsMatchIn(s) && !HAS_OPERATOR_SYMBOL.containsMatchIn(s)) return null
        var expr = s
        expr = expr.replace(Regex("\\btimes\\b|\\bmultiplied by\\b", RegexOption.IGNORE_CASE), "*")
        // "over" is read as division, so "6 over 3" becomes "6 / 3".
        expr = expr.replace(Regex("\\bdivided by\\b|\\bover\\b", RegexOption.IGNORE_CASE), "/")
        expr = expr.replace(Regex("\\bplus\\b", RegexOption.IGNORE_CASE), "+")
        expr = expr.replace(Regex("\\bminus\\b", RegexOption.IGNORE_CASE), "-")
        expr = expr.replace('\u00D7', '*').replace('\u00F7', '/')

        val workings = mutableListOf<String>()
        var rounded = false
        val tokens = tokenize(expr) ?: return null
        val rpn = toRpn(tokens) ?: return null
        // The callback sets rounded if any single step's result differs from its three-decimal
        // display, and the reply then starts with "approximately".
        val v = evalRpn(rpn, workings) { rounded = true } ?: return null
        return Result(spokenNumber(v, rounded), workings)
    }

    /**
     * Evaluates a bare expression with no cue handling, word operators or workings. It returns
     * null on a syntax error, division by zero or a non-finite step.
     */
    fun evalExpression(expr: String): Double? {
        val rpn = toRpn(tokenize(expr) ?: return null) ?: return null
        return evalRpn(rpn)
    }

    /**
     * Tokens flow from tokenize to toRpn to evalRpn.
     */
    private sealed class Tok {
        data class Num(val v: Double) : Tok()
        data class Op(val c: Char) : Tok()
        object LParen : Tok()
        object RParen : Tok()
    }

    /**
     * toBase converts one unit into its dimension's base unit (metre, millilitre or gram) and is
     * not used in the temperature arithmetic. The name shadows kotlin.Unit inside this object,
     * which is why evalRpn spells out kotlin.Unit.
     */
    private data class Unit(val dim: Dim, val toBase: Double)

    private enum class Dim { LENGTH, VOLUME, MASS, TEMPERATURE }

    /**
     * Whole-phrase match on lowercased text, optionally led by a fixed greeting followed by a
     * comma or space.
     */
    private val TIME_Q =
        Regex("^(?:(?:hey flora|hi flora|flora)[, ]+)?(?:what(?:'s| is)? the time(?: now| please| right now)?|what time is it(?: now| right now| please)?|tell me the time(?: please)?|do you (?:have|know) the time|the time please|got the time)$")

    private val DATE_Q =
        Regex("^(?:(?:hey flora|hi flora|flora)[, ]+)?(?:what(?:'s| is)? (?:today'?s |the )date(?: today| please)?|what(?:'s| is)? the date today|what day is it(?: today| please)?|what(?:'s| is)? today'?s date|what date is it(?: today)?|what(?:'s| is)? today|which day is it)$")

    private val NUMERIC_RUN = Regex("")
    private val GROUPED_NUMBER = Regex("")
    private val CURRENCY_PREFIX = Regex("")

    private val SHOW_WORK_TAIL =
        Regex("[?.!]\\s*(?:show(?: me)? (?:the )?(?:work|workings|steps))$", RegexOption.IGNORE_CASE)
    /**
     * Captures the radicand as digits with an optional fractional part; signs and exponents are
     * not accepted.
     */
    private val SQRT_Q =
        Regex("^(?:(?:what'?s|what is|calculate|compute|work out|explain|show me)\\s+)?(?:the\\s+)?(?:square root of\\s+|√\\s*)(\\d+(?:\\.\\d+)?)$", RegexOption.IGNORE_CASE)
    /**
     * The percent patterns are unanchored, but they are used through matchEntire, so they must
     * cover the whole text.
     */
    private val PERCENT_OF =
        Regex("(?:(?:what'?s|what\\s+is|calculate|compute|work\\s+out|explain|show\\s+me)\\s+)?(-?\\d+(?:\\.\\d+)?)\\s*%\\s*(?:of)\\s+(-?\\d+(?:\\.\\d+)?)", RegexOption.IGNORE_CASE)
    /**
     * Has no capture groups; it only gates percent answers in canvasMath.
     */
    private val PERCENT_OF_ONLY =
        Regex("^(?:(?:what'?s|what is|calculate|compute|work out|explain|show me)\\s+)?-?\\d+(?:\\.\\d+)?\\s*(?:%|percent)\\s+of\\s+-?\\d+(?:\\.\\d+)?$", RegexOption.IGNORE_CASE)
    private val PERCENT_WORD_OF =
        Regex("(?:(?:what'?s|what\\s+is|calculate|compute|work\\s+out|explain|show\\s+me)\\s+)?(-?\\d+(?:\\.\\d+)?)\\s*percent\\s+of\\s+(-?\\d+(?:\\.\\d+)?)", RegexOption.IGNORE_CASE)

    private val UNITS: Map<String, Unit> = mapOf(
        "mm" to Unit(Dim.LENGTH, 1e-3), "millimeter" to Unit(Dim.LENGTH, 1e-3), "millimeters" to Unit(Dim.LENGTH, 1e-3),
        "millimetre" to Unit(Dim.LENGTH, 1e-3), "millimetres" to Unit(Dim.LENGTH, 1e-3),
        "" to Unit(Dim.LENGTH, 1e-2), "centimeter" to Unit(Dim.LENGTH, 1e-2), "centimeters" to Unit(Dim.LENGTH, 1e-2),
        "centimetre" to Unit(Dim.LENGTH, 1e-2), "centimetres" to Unit(Dim.LENGTH, 1e-2),
        "" to Unit(Dim.LENGTH, 1.0), "meter" to Unit(Dim.LENGTH, 1.0), "meters" to Unit(Dim.LENGTH, 1.0),
        "metre" to Unit(Dim.LENGTH, 1.0), "metres" to Unit(Dim.LENGTH, 1.0),
        "" to Unit(Dim.LENGTH, 1e3), "kilometer" to Unit(Dim.LENGTH, 1e3), "kilometers" to Unit(Dim.LENGTH, 1e3),
        "kilometre" to Unit(Dim.LENGTH, 1e3), "kilometres" to Unit(Dim.LENGTH, 1e3),
        "" to Unit(Dim.LENGTH, 2.54e-2), "inch" to Unit(Dim.LENGTH, 2.54e-2), "inches" to Unit(Dim.LENGTH, 2.54e-2),
        "" to Unit(Dim.LENGTH, 0.3048), "foot" to Unit(Dim.LENGTH, 0.3048), "feet" to Unit(Dim.LENGTH, 0.3048),
        "" to Unit(Dim.LENGTH, 0.9144), "yard" to Unit(Dim.LENGTH, 0.9144), "yards" to Unit(Dim.LENGTH, 0.9144),
        "mile" to Unit(Dim.LENGTH, 1609.344), "miles" to Unit(Dim.LENGTH, 1609.344),
        "" to Unit(Dim.VOLUME, 1.0), "milliliter" to Unit(Dim.VOLUME, 1.0), "milliliters" to Unit(Dim.VOLUME, 1.0),
        "millilitre" to Unit(Dim.VOLUME, 1.0), "millilitres" to Unit(Dim.VOLUME, 1.0),
        "" to Unit(Dim.VOLUME, 1000.0), "liter" to Unit(Dim.VOLUME, 1000.0), "liters" to Unit(Dim.VOLUME, 1000.0),
        "litre" to Unit(Dim.VOLUME, 1000.0), "litres" to Unit(Dim.VOLUME, 1000.0),
        "" to Unit(Dim.VOLUME, 236.588), "cups" to Unit(Dim.VOLUME, 236.588),
        "" to Unit(Dim.VOLUME, 14.7868), "tablespoon" to Unit(Dim.VOLUME, 14.7868), "tablespoons" to Unit(Dim.VOLUME, 14.7868),
        "" to Unit(Dim.VOLUME, 4.92892), "teaspoon" to Unit(Dim.VOLUME, 4.92892), "teaspoons" to Unit(Dim.VOLUME, 4.92892),
        "floz" to Unit(Dim.VOLUME, 29.5735), "" to Unit(Dim.VOLUME, 29.5735),
        "fluid ounce" to Unit(Dim.VOLUME, 29.5735), "fluid ounces" to Unit(Dim.VOLUME, 29.5735),
        "gallon" to Unit(Dim.VOLUME, 3785.41), "gallons" to Unit(Dim.VOLUME, 3785.41),
        "pint" to Unit(Dim.VOLUME, 473.176), "pints" to Unit(Dim.VOLUME, 473.176),
        "" to Unit(Dim.MASS, 1.0), "gram" to Unit(Dim.MASS, 1.0), "grams" to Unit(Dim.MASS, 1.0),
        "" to Unit(Dim.MASS, 1000.0), "kilogram" to Unit(Dim.MASS, 1000.0), "kilograms" to Unit(Dim.MASS, 1000.0),
        "" to Unit(Dim.MASS, 453.592), "" to Unit(Dim.MASS, 453.592), "pound" to Unit(Dim.MASS, 453.592),
        "pounds" to Unit(Dim.MASS, 453.592),
        "" to Unit(Dim.MASS, 28.3495), "ounce" to Unit(Dim.MASS, 28.3495), "ounces" to Unit(Dim.MASS, 28.3495),
        "" to Unit(Dim.TEMPERATURE, 1.0), "celsius" to Unit(Dim.TEMPERATURE, 1.0),
        "" to Unit(Dim.TEMPERATURE, 1.0), "fahrenheit" to Unit(Dim.TEMPERATURE, 1.0),
    )
    private val UNIT_NAMES: List<String> = UNITS.keys.sortedByDescending { it.length }

    /**
     * The unit groups are lazy letter-and-space runs, so "3 fluid ounces in ml" splits at " in "
     * into "fluid ounces" and "ml".
     */
    private val CONVERT_TO = Regex("^(-?\\d+(?:\\.\\d+)?)\\s*([a-z ]+?)\\s+(?:to|in|into)\\s+([a-z ]+?)\\??$", RegexOption.IGNORE_CASE)
    /**
     * Reads "unit [are] in Q unit", the form left after "how many" is stripped.
     */
    private val CONVERT_REVERSED = Regex("^([a-z ]+?)\\s+(?:are\\s+)?in\\s+(-?\\d+(?:\\.\\d+)?)\\s*([a-z ]+?)\\??$", RegexOption.IGNORE_CASE)
    private val CONVERSION_CUE = Regex("(?i)^(?:how\\s+many|what'?s|what\\s+is|convert|calculate|compute)\\s+")

    private val MATH_CUE =
        Regex("(?i)^(?:what'?s|what\\s+is|calculate|compute|work\\s+out|explain|show\\s+me)\\s+")
    /**
     * Multiplication and division bind tighter than addition and subtraction; every other operator
     * character gets the higher level.
     */
    private fun precedence(c: Char): Int = when (c) {
        '+', '-' -> 1
        else -> 2
    }
    private val HAS_OPERATOR_WORD =
        Regex("(?i)\\b(plus|minus|times|multiplied by|divided by|over)\\b")
    private val HAS_OPERATOR_SYMBOL = Regex("")

    /**
     * An uncued two-number phrase joined by an operator word, with optional minus signs; "over" is
     * not in this list.
     */
    private val BARE_WORD_SUM = Regex(
        "(?i)^\\s*-?\\d+(?:\\.\\d+)?\\s+(?:plus|minus|times|multiplied by|divided by)" +
            "\\s+-?\\d+(?:\\.\\d+)?\\s*$",
    )

    /**
     * Scans one character at a time. A minus is read as a number's sign at the start, after an
     * operator or after "("; anywhere else it is subtraction.
     */
    private fun tokenize(expr: String): List<Tok>? {
        val out = mutableListOf<Tok>()
        var i = 0
        while (i < expr.length) {
            val c = expr[i]
            val unarySignAllowed = out.isEmpty() ||
                out.last() is Tok.Op || out.last() == Tok.LParen
            when {
                c.isWhitespace() -> {}
                c == '(' -> out += Tok.LParen
                c == ')' -> out += Tok.RParen
                c == '-' && unarySignAllowed -> {
                    var j = i + 1; var dot = false
                    // A number takes at most one decimal point: "1.2.3" yields 1.2 and then .3,
                    // two numbers in a row that toRpn rejects.
                    while (j < expr.length && (expr[j].isDigit() || expr[j] == '.' && !dot)) { if (expr[j] == '.') dot = true; j++ }
                    // A sign not followed by digits, as in "-(2)", makes the input unparsable.
                    if (j == i + 1) return null
                    out += Tok.Num(expr.substring(i, j).toDoubleOrNull()?.takeIf { it.isFinite() } ?: return null)
                    i = j; continue
                }
                c == '+' || c == '-' || c == '*' || c == '/' -> out += Tok.Op(c)
                c.isDigit() || c == '.' -> {
                    var j = i; var dot = false
                    while (j < expr.length && (expr[j].isDigit() || expr[j] == '.' && !dot)) { if (expr[j] == '.') dot = true; j++ }
                    out += Tok.Num(expr.substring(i, j).toDoubleOrNull()?.takeIf { it.isFinite() } ?: return null)
                    i = j; continue
                }
                else -> return null
            }
            i++
        }
        return out
    }

    /**
     * Shunting-yard conversion to postfix. expectOperand enforces alternation of operands and
     * operators, so "2 3" or "2 * * 3" returns null.
     */
    private fun toRpn(tokens: List<Tok>): List<Tok>? {
        val rpn = mutableListOf<Tok>()
        val stack = ArrayDeque<Tok>()
        var expectOperand = true
        for (t in tokens) when (t) {
            is Tok.Num -> { if (!expectOperand) return null; rpn += t; expectOperand = false }
            is Tok.Op -> {
                if (expectOperand) return null
                // Popping on equal precedence makes operators left-associative: 8 - 3 - 2 becomes
                // 8 3 - 2 -, which is 3.
                while (stack.isNotEmpty() && stack.last() is Tok.Op &&
                    precedence((stack.last() as Tok.Op).c) >= precedence(t.c)
                ) rpn += stack.removeLast()
                stack.addLast(t); expectOperand = true
            }
            Tok.LParen -> { if (!expectOperand) return null; stack.addLast(Tok.LParen) }
            Tok.RParen -> {
                if (expectOperand) return null
                var matched = false
                while (stack.isNotEmpty()) {
                    val n = stack.removeLast()
                    if (n == Tok.LParen) { matched = true; break }
                    rpn += n
                }
                // A ")" with no "(" on the stack fails.
                if (!matched) return null
            }
        }
        // Empty input or a trailing operator leaves expectOperand true and fails.
        if (expectOperand) return null
        while (stack.isNotEmpty()) {
            val t = stack.removeLast()
            // A "(" still on the stack means a parenthesis was never closed.
            if (t == Tok.LParen || t == Tok.RParen) return null
            rpn += t
        }
        return rpn
    }

    /**
     * trace collects at most 24 working lines, and onApproximation fires for each step whose
     * result is not shown exactly. Those checks run only when one of the two is supplied.
     */
    private fun evalRpn(
        rpn: List<Tok>,
        trace: MutableList<String>? = null,
        onApproximation: (() -> kotlin.Unit)? = null,
    ): Double? {
        val st = ArrayDeque<Double>()
        for (t in rpn) when (t) {
            is Tok.Num -> st.addLast(t.v)
            is Tok.Op -> {
                // The right operand is popped first, so subtraction and division keep their order.
                val b = st.removeLastOrNull() ?: return null
                val a = st.removeLastOrNull() ?: return null
                // Division by zero returns null instead of infinity.
                val v = when (t.c) {
                    '+' -> a + b; '-' -> a - b; '*' -> a * b
                    '/' -> if (b == 0.0) return null else a / b
                    else -> return null
                }
                if (!v.isFinite()) return null
                val rounding =
                    (trace != null || onApproximation != null) &&
                        formattedRelation(v, a, b) == ""
                if (rounding) onApproximation?.invoke()
                if (trace != null && trace.size < 24) {
                    val op = when (t.c) { '*' -> ""; '/' -> ""; else -> t.c.toString() }
                    val relation = formattedRelation(v, a, b)
                    val result = formatNumber(v)
                    trace += "${plain(a)} $op ${plain(b)} $relation $result"
                }
                st.addLast(v)
            }
            else -> return null
        }
        // Exactly one value must remain; otherwise the result is null.
        return st.singleOrNull()
    }

    /**
     * Zero and magnitudes of at least 0.001 get three decimal places, HALF_UP; smaller values keep
     * three significant digits. So 2/3 shows as 0.667 and 0.0001234 as 0.000123.
     */
    private fun formatNumber(v: Double): String {
        require(v.isFinite())
        val decimal = BigDecimal.valueOf(v)
        val scaled = if (v == 0.0 || abs(v) >= 1e-3) {
            decimal.setScale(3, RoundingMode.HALF_UP)
        } else {
            decimal.round(MathContext(3, RoundingMode.HALF_UP))
        }
        return scaled.stripTrailingZeros().toPlainString()
    }

    private fun spokenNumber(v: Double, approximate: Boolean) =
        (if (approximate) "approximately " else "") + formatNumber(v)

    /**
     * Returns "=" only when the formatted value parses back to exactly v, and v and every operand
     * are below 2^53 in magnitude. Any other result marks the step approximate: 1/4 = 0.25 gets
     * "=", while 1/3, shown as 0.333, does not.
     */
    private fun formattedRelation(v: Double, vararg operands: Double): String {
        // From 2^53 on, doubles no longer hold every integer exactly.
        val exactIntegerLimit = 9_007_199_254_740_992.0
        if (abs(v) >= exactIntegerLimit || operands.any { abs(it) >= exactIntegerLimit }) {
            return ""
        }
        return if (formatNumber(v).toDoubleOrNull() == v) "=" else ""
    }
}
