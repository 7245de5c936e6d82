package online.telderia.floravivo.pantry

import java.text.Normalizer
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Pantry {

    /** Hard ceiling on pantry size. */
    const val MAX_ITEMS = 200

    private val NOT_NAME = Regex("[^\\p{L}\\p{N}]+")

    /** Serialise to the stored JSON string. */
    @Throws(JSONException::class)
    fun toJson(list: List<PantryItem>): String {
        val array = JSONArray()
        for (item in list) {
            array.put(JSONObject().put("name", item.name).put("qty", item.qty))
        }
        return array.toString()
    }

    /**
     * Parse the stored JSON string into a list. Malformed JSON degrades to a
     * clean, empty pantry rather than throwing. Rows that are not objects or
     * have a blank name are dropped; `qty` is optional.
     */
    fun fromJson(json: String?): List<PantryItem> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val array = JSONArray(json)
            val out = ArrayList<PantryItem>(array.length())
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                val name = obj.optString("name").trim()
                if (name.isEmpty()) continue
                out.add(PantryItem(name, obj.optString("qty").trim()))
            }
            out
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** Strict parse: `null` means the stored JSON is malformed (invalid JSON,
     *  a non-object row, a blank name or a non-string qty). Blank input is a
     *  genuinely empty pantry. */
    fun fromJsonStrict(json: String?): List<PantryItem>? {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val array = JSONArray(json)
            val out = ArrayList<PantryItem>(array.length())
            for (i in 0 until array.length()) {
                val obj = array.opt(i) as? JSONObject ?: return null
                val name = (obj.opt("name") as? String)?.trim() ?: ""
                if (name.isEmpty()) return null
                val qty = when (val raw = obj.opt("qty")) {
                    null -> ""
                    is String -> raw.trim()
                    else -> return null   // present but not a string => corrupt
                }
                out.add(PantryItem(name, qty))
            }
            out
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Canonical, comparison-only form of an item name. Matching NEVER mutates
     * what is stored or displayed — this only folds together spellings that
     * mean the same thing: Unicode form, case, leading phrasing such as
     * "some " or "the ", and the ending of the last word. The ending-folding
     * is deliberately conservative ("ss" endings and short words are kept
     * whole).
     */
    fun normalize(text: String): String {
        val n = Normalizer.normalize(text, Normalizer.Form.NFC)
            .lowercase(Locale.ROOT)
            .replace(NOT_NAME, " ")
            .trim()
            .removePrefix("some ")
            .removePrefix("")
            .removePrefix("")
            .removePrefix("the ")
            .trim()
        val words = n.split(' ').toMutableList()
        if (words.isNotEmpty()) {
            var last = words.last()
            val i = words.size - 1
            last = when {
                last.endsWith("ies") && last.length > 4 -> last.dropLast(3) + "y"
                last.endsWith("oes") && last.length > 3 -> last.dropLast(2)
                last.endsWith("s") && !last.endsWith("ss") && last.length > 3 -> last.dropLast(1)
                else -> last
            }
            words[i] = last
        }
        return words.joinToString(" ").trim()
    }

    /**
     * All stored items matching [name], WITHOUT guessing: an EXACT stripped
     * name match is unambiguous, then a case-insensitive one; a looser
     * "same meaning" match is used only when nothing matched exactly, and may
     * therefore match several differently-worded items.
     * Callers must treat more than one hit as ambiguous — never silently pick.
     */
    fun targets(name: String, items: List<PantryItem>): List<PantryItem> {
        val want = name.trim()
        if (want.isEmpty()) return emptyList()
        val exact = items.filter { it.name.trim() == want }
        if (exact.isNotEmpty()) return exact
        val casefolded = items.filter { it.name.trim().equals(want, ignoreCase = true) }
        if (casefolded.isNotEmpty()) return casefolded
        val w = normalize(want)
        if (w.isEmpty()) return emptyList()
        return items.filter { normalize(it.name) == w }
    }

    /** True when [targets] names more than one distinct stored item, i.e. the
     *  request could mean several different entries at once. */
    fun ambiguous(targets: List<PantryItem>): Boolean =
        targets.map { it.name.trim() }.distinct().size > 1

    /** Stored item names that talk about the same thing as [name] even though
     *  no stored item shares its exact wording: every word of one side is
     *  contained in the other. */
    fun similar(name: String, items: List<PantryItem>): List<String> {
        val want = words(name)
        if (want.isEmpty()) return emptyList()
        return items
            .filter { item ->
                val have = words(item.name)
                have.isNotEmpty() && (have.containsAll(want) || want.containsAll(have))
            }
            .map { it.name }
            .distinct()
    }

    /** Non-empty words of a name, through the same canonical [normalize]
     *  folding the match path uses. */
    private fun words(text: String): Set<String> =
        normalize(text).split(' ').filterTo(mutableSetOf()) { it.isNotEmpty() }

    /**
     * Find the item [name] refers to (see [targets]) — for callers that can
     * only show ONE entry — falling back to the first [similar] stored item.
     * Returns null when neither matches.
     */
    fun find(name: String, items: List<PantryItem>): PantryItem? {
        targets(name, items).firstOrNull()?.let { return it }
        val near = similar(name, items).firstOrNull() ?: return null
        return items.firstOrNull { it.name == near }
    }

    /**
     * Add [item], replacing the entries it matches (see [targets]) so
     * re-adding "olive oil" updates its quantity rather than duplicating it.
     * Respects [MAX_ITEMS]: when the result would exceed the cap, the list is
     * returned unchanged.
     */
    fun upsert(items: List<PantryItem>, item: PantryItem): List<PantryItem> {
        if (normalize(item.name).isEmpty()) return items
        val matches = targets(item.name, items)
        // Ambiguous matches are NEVER guessed: the list is left unchanged.
        if (!ambiguous(matches)) {
            val remaining = items.filterNot { it in matches }.toMutableList()
            if (remaining.size < MAX_ITEMS) {
                remaining.add(item)   // re-added items move to the end
                return remaining
            }
        }
        return items
    }

    /** Remove the entry [name] refers to (see [targets]); unchanged when the
     *  name is ambiguous. */
    fun without(items: List<PantryItem>, name: String): List<PantryItem> {
        val matches = targets(name, items)
        if (ambiguous(matches)) return items
        return items.filterNot { it in matches }
    }
}
