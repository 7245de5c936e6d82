/*
 * Turns spoken requests into canvas commands and turns the model's replies into displayable canvas
 * content. command() normalises the utterance, then tries fixed phrases, then "<verb> X on your
 * canvas" forms, and finally the patterns in automaticQuery. parseReply() strips every
 * [canvas:...] marker from the reply text and passes only the first complete marker's JSON to
 * parseJson(). parseJson() enforces the limits that prompt describes and yields null on any
 * violation. answerContent() then merges the spoken answer with the parsed drawing, or builds a
 * text-only page when there is none.
 */
package online.telderia.floravivo

import org.json.JSONObject
import org.json.JSONTokener

object FaceCanvas {
    /**
     * Caps the shapes array in parseJson; the prompt states 48 as literal text, so the two must be
     * changed together.
     */
    private const val MAX_SHAPES = 48

    /**
     * A reply that breaks any rule listed here is dropped whole by parseJson rather than partly
     * drawn.
     */
    val prompt = """
        [The user explicitly requests a visual answer on Flora's face canvas. Answer the question below.
        Give a concise spoken explanation. For a drawing or diagram append exactly one inert marker:
        [canvas:{"title":"short title","shapes":[{"type":"line","x":10,"y":20,"x2":90,"y2":20,"color":"mint"}]}]
        The marker contains a JSON object with only title and shapes. At most 48 shapes.
        Allowed types: line or rect with x,y,x2,y2; circle with x,y,r; label with x,y,text (max 40 characters).
        Coordinates are 0..100 on a square, circle radius <=50 and wholly inside it.
        Allowed colors: mint, white, pink, gold, blue, lavender. Labels need room to fit to their right.
        No arrays inside shapes, paths, URLs, images, HTML, code, actions or other keys.
        Never invent a fetched image. If a vector drawing isn't suitable, simply explain in ordinary
        text; that text will appear on the canvas. Maths workings should be accurate and readable.]
    """.trimIndent()

    sealed class Command {
        data class Image(val url: String) : Command()
        data class Query(val question: String) : Command()
        data object Draw : Command()
        data object Clear : Command()
        data object Back : Command()
    }

    /**
     * Fields a type does not use keep their defaults: lines and rects use x2/y2, circles use
     * radius, and labels use text.
     */
    data class Shape(
        val type: String,
        val x: Float,
        val y: Float,
        val x2: Float = 0f,
        val y2: Float = 0f,
        val radius: Float = 0f,
        val text: String = "",
        val color: String = "mint",
    )

    data class Parsed(val text: String, val content: FaceCanvasContent?)

    /**
     * Only content still marked pending is replaced; finished or null content passes through
     * unchanged.
     */
    fun stopped(content: FaceCanvasContent?): FaceCanvasContent? =
        if (content?.pending == true) content.copy(text = "Stopped. Ask again when you're ready.", pending = false) else content

    fun command(raw: String): Command? {
        if (raw.length > 4096) return null
        // Example: "Hey Flora, please draw a cat on your canvas?" loses the "?", then the repeated
        // prefix group strips "Hey Flora, " and "please ", leaving "draw a cat on your canvas".
        val text = raw.trim().trimEnd('?', '!', '.').trim()
            .replace(Regex("^(?:(?:hey flora|flora|please|can you|could you)[, ]+)+", RegexOption.IGNORE_CASE), "")
            .replace(Regex("\\s+please$", RegexOption.IGNORE_CASE), "")
        val lower = text.lowercase()
        // Phrases must match exactly after normalisation; anything else falls through to the
        // pattern checks.
        when (lower) {
            "open your canvas", "open your sketchpad", "open the sketchpad", "let me draw", "etch a sketch" -> return Command.Draw
            "show your face", "back to your face", "close your canvas", "close the sketchpad" -> return Command.Back
            "clear your canvas", "clear the drawing", "clear your drawing", "clear your sketchpad" -> return Command.Clear
        }
        // Because the suffix is anchored to the end, the lazy group still takes everything before
        // the final " on ...", so "draw a cat on a mat on your canvas" gives "a cat on a mat".
        val visual = Regex("^(show(?: me)?|display|put|write|draw|sketch|explain|work out) (.+?) on (?:your |the )?(?:face|canvas|sketchpad)$",
            RegexOption.IGNORE_CASE).matchEntire(text)
        // Without a leading verb, only maths is taken as a canvas request.
        val verblessMath = if (visual != null) null else Regex("^(.+?) on (?:your |the )?(?:face|canvas|sketchpad)$", RegexOption.IGNORE_CASE).matchEntire(text)
            ?.groupValues?.get(1)?.takeIf { QuickAnswer.canvasMath(it) != null }
        val value = visual?.groupValues?.get(2) ?: verblessMath
        if (value != null) {
            val target = value.trim()
            if (target.isBlank()) return null
            // A URL target becomes an Image only if ShowTags.safeUrl accepts it; otherwise the
            // result is null, not a Query.
            if (target.startsWith("https://", true) || target.startsWith("http://", true)) {
                return ShowTags.safeUrl(target)?.let { Command.Image(it) }
            }
            val verb = visual?.groupValues?.get(1)?.lowercase()
            // Only draw, sketch and explain are kept in the question: "draw a cat on your canvas"
            // gives "draw a cat", while "show me 2+2 on the face" gives "2+2".
            val question = if (verb in setOf("draw", "sketch", "explain")) "$verb $target" else target
            return Command.Query(question)
        }
        // Reached only when no "on your canvas" form matched.
        return automaticQuery(text)
    }

    /**
     * Rules are tried in order and the first match wins; null means the text is not a canvas
     * request.
     */
    private fun automaticQuery(text: String): Command? {
        if (QuickAnswer.canvasMath(text) != null) return Command.Query(text)
        if (Regex("^(?:(?:what is|what'?s|calculate|compute|work out)\\s+)?(?:the\\s+)?(?:square|cube) root of .+$", RegexOption.IGNORE_CASE).matches(text)) {
            return Command.Query(text)
        }
        if (Regex("^(?:draw|sketch) (?:me )?.+", RegexOption.IGNORE_CASE).matches(text))
            return Command.Query(text)
        if (Regex("^(?:show|explain)(?: me)? (?:a |an |the )?(?:diagram|drawing|calculation|workings|steps) (?:of|for|to) .+$", RegexOption.IGNORE_CASE).matches(text))
            return Command.Query(text)
        // The return inside let leaves automaticQuery, so a rejected URL yields null instead of
        // trying the later rules.
        Regex("^(?:show(?: me)?|display) (https?://\\S+)$", RegexOption.IGNORE_CASE)
            .matchEntire(text)?.let { return ShowTags.safeUrl(it.groupValues[1])?.let(Command::Image) }
        if (text.lowercase() in setOf("show me the work", "show the workings", "show me the steps")) return Command.Query("your last answer")
        return null
    }

    /**
     * Removes bracketed phone, inbox and WhatsApp tags; if nothing is left, a fixed explanation is
     * returned instead.
     */
    fun stripActions(text: String): String =
        text.replace(Regex("\\[(?:PHONE|INBOX|WHATSAPP)\\b[^\\]]*\\]", RegexOption.IGNORE_CASE), "").trim().ifBlank {
            "I can show an explanation here. Ask me separately if you want a phone action."
        }

    fun parseReply(raw: String): Parsed {
        val text = StringBuilder()
        var content: FaceCanvasContent? = null
        var cursor = 0
        var first = true
        while (true) {
            // The marker is matched case-insensitively, starting from the end of the previous
            // marker.
            val start = raw.indexOf("[canvas:", cursor, true)
            if (start < 0) {
                text.append(raw.substring(cursor))
                break
            }
            text.append(raw.substring(cursor, start))
            val jsonStart = start + "[canvas:".length
            // Find the marker's closing bracket, ignoring brackets inside JSON strings.
            var inString = false
            var escaped = false
            var depth = 0
            var end = jsonStart
            // A ']' at depth 0 closes the marker. For [canvas:{"shapes":[]}], '{' gives depth 1,
            // '[' gives 2, ']' gives 1, '}' gives 0, and the final ']' ends the scan.
            while (end < raw.length) {
                val c = raw[end]
                when {
                    inString -> when {
                        escaped -> escaped = false
                        c == '\\' -> escaped = true
                        c == '"' -> inString = false
                    }
                    c == '"' -> inString = true
                    c == '[' || c == '{' -> depth++
                    c == ']' -> if (depth <= 0) break else depth--
                    c == '}' -> depth--
                }
                end++
            }
            // Only the first marker is rendered; later ones are just removed from the text.
            if (first && end < raw.length) content = parseJson(raw.substring(jsonStart, end))
            first = false
            // An unterminated marker consumes the rest of the reply, so its partial JSON never
            // reaches the text.
            cursor = if (end < raw.length) end + 1 else raw.length
        }
        return Parsed(text.toString().trim(), content)
    }

    /**
     * Any failed require, missing key or wrong JSON type ends up in the catch below and gives
     * null.
     */
    fun parseJson(raw: String): FaceCanvasContent? = try {
        require(raw.length <= 16 * 1024)
        // Limit nesting depth before handing the text to the JSON parser.
        var inString = false
        var escaped = false
        var depth = 0
        for (c in raw) {
            when {
                inString -> when {
                    escaped -> escaped = false
                    c == '\\' -> escaped = true
                    c == '"' -> inString = false
                }
                c == '"' -> inString = true
                // The root object counts as 1, the shapes array as 2 and each shape as 3, so valid
                // input never goes past depth 3.
                c == '[' || c == '{' -> require(++depth <= 4)
                c == ']' || c == '}' -> depth--
            }
        }
        // A top-level value that is not an object returns null.
        val tokener = JSONTokener(raw); val root = tokener.nextValue() as? JSONObject ?: return null
        require(tokener.nextClean() == '\u0000') { "multiple JSON values" }
        // This only restricts which keys may appear; a missing title or shapes key throws in the
        // getters below.
        require(root.keys().asSequence().all { it in setOf("title", "shapes") })
        val title = root.getString("title")
        require(title.length in 1..80 && title.none(Char::isISOControl)) { "unsafe title" }
        val array = root.getJSONArray("shapes"); require(array.length() in 1..MAX_SHAPES)
        val shapes = (0 until array.length()).map { index ->
            val shape = array.getJSONObject(index)
            require(shape.keys().asSequence().all { it in setOf("type", "x", "y", "x2", "y2", "r", "text", "color") })
            val type = shape.getString("type")
            require(type in setOf("line", "circle", "rect", "label"))
            val x = shape.number("x"); val y = shape.number("y")
            val color = shape.optString("color", "mint"); require(color in setOf("mint", "white", "pink", "gold", "blue", "lavender"))
            var x2 = 0f
            var y2 = 0f
            var radius = 0f
            var label = ""
            when (type) {
                "line", "rect" -> { x2 = shape.number("x2"); y2 = shape.number("y2") }
                "circle" -> { radius = shape.number("r"); require(radius > 0f && radius <= 50f && x - radius >= 0f && x + radius <= 100f && y - radius >= 0f && y + radius <= 100f) }
            }
            if (type == "label") {
                label = shape.getString("text")
                require(label.length in 1..40 && label.none(Char::isISOControl)) { "unsafe label" }
            }
            // Rects need x2 and y2 strictly greater than x and y; lines may run in any direction.
            if (type == "rect") require(x2 > x && y2 > y)
            Shape(type, x, y, x2, y2, radius, label, color)
        }
        FaceCanvasContent(title = title, shapes = shapes)
    } catch (_: Throwable) { null }

    /**
     * getDouble throws on missing or non-numeric values, and NaN, infinite or out-of-range values
     * fail the require.
     */
    private fun JSONObject.number(key: String): Float =
        getDouble(key).toFloat().also { value -> require(value.isFinite() && value in 0f..100f) { "coordinate outside canvas" } }

    /**
     * A drawing keeps its own title and shapes and only takes the answer as text; without one, the
     * question truncated to 80 characters becomes the title.
     */
    fun answerContent(question: String, answer: String, vector: FaceCanvasContent?): FaceCanvasContent =
        vector?.copy(text = answer.take(12_000)) ?: FaceCanvasContent(
            title = question.take(80),
            text = answer.take(12_000).ifBlank { "I couldn't make that visual. Try describing it differently." },
        )
}
