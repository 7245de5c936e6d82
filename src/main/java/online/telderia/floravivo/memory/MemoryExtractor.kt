package online.telderia.floravivo.memory

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns one finished conversation turn into a SMALL set of memory operations:
 * only durable facts the USER stated, add / update / delete against the
 * already-found related memories, a strict "nothing worth keeping" bias, and
 * never anything secret-shaped.
 *
 * This file is the prompt + parse + secret-guard half.
 */
object MemoryExtractor {

    /**
     * Caps how many array elements are examined; any elements beyond this mark the batch as
     * truncated.
     */
    private const val MAX_ELEMENTS = 50
    const val MAX_OPS = 3
    const val MAX_SHOWN = 12
    const val MAX_TEXT = 200

    enum class Op { ADD, UPDATE, DELETE }

    data class MemoryOp(
        val op: Op,
        val id: String?,      // required for update / delete
        val text: String,
        val kind: String,
        val person: String,   // who/what it's about, other than the user; "" if none
        val importance: Int
    )

    data class Known(val id: String, val text: String, val person: String, val kind: String = "")

    data class ContextLine(val assistant: Boolean, val text: String, val localOnly: Boolean = false)

    val KINDS = setOf("fact", "preference", "plan", "relationship", "event", "routine")

    val SYSTEM_PROMPT = """
You maintain the long-term memory of a personal voice companion called Flora.
From the latest exchange, decide what (if anything) is worth remembering long-term about the
user or the people, pets, places and plans in their life: names, preferences, relationships,
routines, important dates, plans with a time, things they are working on.
Rules:
- Only facts the USER stated or clearly implied. Never store what Flora said, small talk,
  questions, jokes, or one-off requests.
- NEVER store secrets: passwords, PINs, codes, card/bank/ID numbers, keys.
- Write each memory as one short plain sentence in third person about the user
  (e.g. "The user's favourite colour is green."), or about the named person.
- If it changes or corrects an existing memory, use "update" with that memory's id.
  If the user says a memory is wrong or no longer true, use "delete" with its id.
- Pronouns refer to the subject in the preceding conversation, not automatically the user.
  A pet's name is never the owner's name. If the referent is ambiguous, keep no fact.
- NEVER add, update or delete the owner's name; a dedicated local handler owns that identity.
- Earlier conversation is reference context only, not additional facts to extract this turn.
- A complaint about unwanted listening or talking is not permission or a preference for it.
  Never reverse a negation or infer a preference from Flora's interpretation.
- At most ${MAX_OPS} operations. Usually 0 or 1.
Reply with JSON only, exactly this shape:
{"ops":[{"op":"add|update|delete","id":"<existing id or empty>","text":"...","kind":"fact|preference|plan|relationship|event|routine","person":"<name or empty>","importance":1}]}
Reply {"ops":[]} when nothing is worth keeping.""".trim()

    /** Whether a turn may feed automatic learning. A turn about listening, talking or
     *  waking only qualifies when it is a plain, unqualified standing preference. */
    fun autoLearnEligible(userText: String): Boolean {
        // Curly apostrophes are normalised so "don’t" matches the "don't" entry in the complaint
        // pattern.
        val text = userText.lowercase(Locale.US).replace('’', '\'')
        // Both patterns must hit: a listening/talking/waking verb and a control cue such as "stop"
        // or "name".
        val mentionsWakeControl = Regex(
            "\\b(?:listen(?:s|ed|ing)?|talk(?:s|ed|ing)?|speak(?:s|ing)?|spoke|spoken|" +
                "wake|wakes|woke|waking|respond(?:s|ed|ing)?|reply|replies|replied|replying)\\b"
        ).containsMatchIn(text) && Regex("\\b(?:without|look(?:ing)?|name|wake|stop|mic(?:rophone)?)\\b")
            .containsMatchIn(text)
        if (mentionsWakeControl) {
            val unmistakableComplaint = Regex(
                "\\b(?:not|don't|doesn't|didn't|can't|won't|never|why|how|whether|understand|explain|" +
                    "learn|problem|issue|wrong|horrible|frustrat\\w*|but|however|except|unless)\\b"
            ).containsMatchIn(text)
            val unambiguousStandingPreference = Regex(
                "^\\s*(?:flora[, ]+)?i\\s+(?:prefer|want|would like)\\s+(?:you|flora|her)\\s+" +
                    "(?:to\\s+)?(?:only\\s+)?(?:listen|talk|speak|respond|reply|wake|stop listening)\\b" +
                    "[^.!?;]*[.!]?\\s*$"
            ).matches(text)
            if ('?' in text || unmistakableComplaint || !unambiguousStandingPreference) return false
        }
        return true
    }

    /**
     * The instruction-giving half. Every part of the turn is cut to a fixed length.
     * Context is weak referent evidence and never a substitute for durable evidence.
     */
    fun userPrompt(
        userText: String,
        replyText: String,
        speaker: String?,
        known: List<Known>,
        context: List<ContextLine> = emptyList()
    ): String = buildString {
        append("Existing related memories:\n")
        if (known.isEmpty()) append("(none)\n")
        // At most MAX_SHOWN memories are listed, so ids beyond that cannot be targeted this turn.
        known.take(MAX_SHOWN).forEach {
            append("[${it.id}] ")
            val about = MemoryRanker.fit(it.person, MemoryRanker.MAX_LABEL_CHARS)
            if (about.isNotEmpty()) append("(about $about) ")
            append(it.text.take(MAX_TEXT)); append('\n')
        }
        append("\nPreceding conversation (reference only; no earlier photos attached):\n")
        // Only the last six context lines are sent, each cut to 400 characters.
        context.takeLast(6).forEach {
            append(if (it.assistant) "Flora: " else "User: ")
            // Local-only results are replaced by a placeholder, so their text never reaches the
            // prompt.
            append(if (it.localOnly) "[Private local result omitted]" else it.text.take(400))
                .append('\n')
        }
        append("\nLatest exchange:\nUser")
        val named = MemoryRanker.fit(speaker.orEmpty(), MemoryRanker.MAX_LABEL_CHARS)
        if (named.isNotEmpty()) append(" (speaker: $named)")
        append(": ").append(userText.take(1_000))
        // The reply is labelled as non-evidence to match the rule against inferring preferences
        // from Flora.
        append("\nFlora (reference only, never evidence of the user's preference): ")
            .append(replyText.take(600)).append('\n')
    }

    /** Never persist anything that looks like a secret, whatever the model proposed. */
    fun carriesSecret(text: String, person: String): Boolean =
        SecretGuard.isSecret(text) || SecretGuard.isSecret(person)

    internal fun hasContent(text: String): Boolean = text.any { it.isLetterOrDigit() }

    /**
     * A JSON null or missing key reads as "" rather than the literal "null" text.
     */
    private fun JSONObject.field(name: String): String = if (isNull(name)) "" else optString(name)

    /**
     * Parses the model's JSON reply into validated operations. Tolerates text around the JSON
     * object, bounds the work and validates every part. When the list was cut off, held an
     * invalid part or is over-long, no `delete` from it is kept.
     */
    fun parse(raw: String?, knownIds: Set<String>, maxOps: Int = MAX_OPS): List<MemoryOp> {
        val body = raw.orEmpty()
        // The first '{' and last '}' bound the object, so prose or code fences around the JSON are
        // ignored.
        val start = body.indexOf('{')
        val end = body.lastIndexOf('}')
        if (start < 0 || end <= start) return emptyList()
        // Malformed JSON or a missing "ops" array yields no operations rather than an error.
        val arr = runCatching { JSONObject(body.substring(start, end + 1)).optJSONArray("ops") }.getOrNull()
            ?: return emptyList()
        val parsed = ArrayList<MemoryOp>()
        var truncated = arr.length() > MAX_ELEMENTS
        for (i in 0 until minOf(arr.length(), MAX_ELEMENTS)) {
            val o = arr.optJSONObject(i)
            if (o == null) { truncated = true; continue }
            // An unknown op name counts as an invalid part and taints the whole batch.
            val op = when (o.field("op").trim().lowercase(Locale.ROOT)) {
                "add" -> Op.ADD; "update" -> Op.UPDATE; "delete" -> Op.DELETE; else -> { truncated = true; continue }
            }
            val id = o.field("id").trim().takeIf { it.isNotEmpty() }
            val text = o.field("text").trim().replace(Regex("\\s+"), " ")
            // An unrecognised kind falls back to "fact" instead of rejecting the operation.
            val kind = o.field("kind").trim().lowercase(Locale.ROOT).takeIf { it in KINDS } ?: "fact"
            val rawPerson = o.field("person").trim()
            val acceptedPerson = rawPerson.takeIf {
                it.isNotEmpty() && !it.equals("user", true) && !it.equals("the user", true) &&
                    !it.equals("null", true)
            }.orEmpty()
            // A missing importance defaults to 2; out-of-range values clamp, e.g. 9 becomes 5.
            val importance = o.optInt("importance", 2).coerceIn(1, 5)
            // A person-subject fact is valid (it helps disambiguate a pronoun); a person
            // naming the user themself is not, so the value is cleared rather than treated
            // as an invalid part.
            val invalid = when (op) {
                Op.DELETE -> id == null || id !in knownIds
                // The 40-character limit and secret check use the raw person, even when it is
                // later cleared.
                Op.ADD -> rawPerson.length > MemoryRanker.MAX_LABEL_CHARS || text.length !in 3..200 || !hasContent(text) || carriesSecret(text, rawPerson)
                Op.UPDATE -> id == null || id !in knownIds || rawPerson.length > MemoryRanker.MAX_LABEL_CHARS ||
                    text.length !in 3..200 || !hasContent(text) || carriesSecret(text, rawPerson)
            }
            // An unknown delete target is skipped without marking the batch.
            if (invalid) { if (op != Op.DELETE) truncated = true; continue }
            // Any id the model gave an add is dropped.
            parsed.add(MemoryOp(op, if (op == Op.ADD) null else id, text, kind, acceptedPerson, importance))
        }
        // Example: four valid ops with maxOps 3 drops every delete, then keeps the first three
        // remaining.
        if (truncated || parsed.size > maxOps) {
            return parsed.filter { it.op != Op.DELETE }.take(maxOps)  // drop removals from an untrusted batch
        }
        return parsed.take(maxOps)
    }
}
