/*
 * Parses JSON text by recursive descent into LinkedHashMap, MutableList, String, Double, Boolean
 * or null, and throws on any deviation from the grammar. The cursor at and the counter nodes live
 * on the instance, so a second parse call on the same object fails. Nesting is capped at depth 32
 * and the whole document at 4096 values, and trailing non-whitespace is rejected.
 */
package online.telderia.floravivo.byok

import kotlin.math.abs

internal class StrictDecisionJson(private val text: String) {
    private var at = 0
    private var nodes = 0
    fun parse(): Any? {
        val value = value(0); whitespace(); require(at == text.length)
        return value
    }

    private fun whitespace() {
        while (at < text.length && text[at] in " \t\r\n") at++
    }

    private fun take(c: Char): Boolean {
        whitespace(); if (at < text.length && text[at] == c) {
        at++; return true
    }; return false
    }

    private fun value(depth: Int): Any? {
        // Depth starts at 0 for the top-level value, so 33 nested containers fail; nodes counts
        // values across the whole document, not per container.
        require(depth <= 32 && ++nodes <= 4096); whitespace(); require(at < text.length)
        return when (text[at]) {
            '{' -> {
                at++; val out = linkedMapOf<String, Any?>(); if (!take('}')) {
                do {
                    // A repeated key such as {"a":1,"a":2} fails here instead of overwriting the
                    // first value.
                    whitespace(); val k = string(); require(k !in out && take(':')); out[k] =
                    value(depth + 1)
                } while (take(','))
                require(take('}'))
            }; out
            }

            '[' -> {
                at++; val out = mutableListOf<Any?>(); if (!take(']')) {
                do out += value(depth + 1) while (take(','))
                require(take(']'))
            }; out
            }

            '"' -> string()
            't' -> literal("true", true)
            'f' -> literal("false", false)
            'n' -> literal("null", null)
            else -> {
                val start = at; while (at < text.length && text[at] in "-+0123456789.eE") at++
                    val n = text.substring(start, at)
                // The scan takes any run of number characters, and this regex then applies JSON
                // number rules, so 01, +1, 1. and .5 are rejected.
                require(n.matches(Regex("^-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?$")))
                    n.toDouble().also { require(abs(it) <= Double.MAX_VALUE) }
            }
        }
    }

    private fun literal(word: String, result: Any?): Any? {
        require(text.startsWith(word, at)); at += word.length; return result
    }

    private fun string(): String {
        require(at < text.length && text[at++] == '"'); val out = StringBuilder()
        while (at < text.length) {
            val ch = text[at++]; if (ch == '"') return out.toString(); require(ch.code >= 0x20)
            if (ch != '\\') {
                out.append(ch); continue
            }; require(at < text.length)
            when (val e = text[at++]) {
                '"', '\\', '/' -> out.append(e); 'b' -> out.append('\b'); 'f' -> out.append('\u000C')
                'n' -> out.append('\n'); 'r' -> out.append('\r'); 't' -> out.append('\t')
                'u' -> {
                    require(at + 4 <= text.length); val hex = text.substring(at, at + 4)
                    require(hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' })
                    out.append(hex.toInt(16).toChar()); at += 4
                }

                else -> error("invalid JSON escape")
            }
        }; error("unterminated JSON string")
    }
}
