/*
 * Decides whether recognized speech should be held for confirmation or spoken again. needsReview
 * checks action-like text, or any text while an action is pending, against confidence thresholds.
 * needsSpokenRetry covers the rest, and both rely on isAction to classify the text.
 */
package online.telderia.floravivo

import online.telderia.floravivo.hands.PhoneIntent
import online.telderia.floravivo.pantry.PantryIntent

/** Decides whether raw speech must be confirmed before reaching private or physical capabilities. */
object SpeechReviewPolicy {
    fun needsReview(result: SpeechRecognitionQuality, pendingAction: Boolean = false): Boolean {
        // A stop phrase is never held, whatever its confidence.
        if (StopListeningIntent.matches(result.text)) return false
        if (!pendingAction && !isAction(result.text)) return false
        // A missing, NaN or out-of-range mean forces review, while a bad lowest is merely ignored.
        // Mean 0.80 with lowest 0.40 is reviewed; mean 0.80 with no lowest passes.
        val mean = result.mean?.takeIf { !it.isNaN() && it in 0.0..1.0 } ?: return true
        val lowest = result.lowest?.takeIf { !it.isNaN() && it in 0.0..1.0 }
        return result.interrupted || "[unk]" in result.text || mean < 0.72 || (lowest != null && lowest < 0.45)
    }

    fun needsSpokenRetry(result: SpeechRecognitionQuality): Boolean {
        // Action text never gets a retry; only needsReview can hold it.
        if (StopListeningIntent.matches(result.text) || isAction(result.text)) return false
        if (result.interrupted || "[unk]" in result.text) return true
        // Unlike needsReview, missing confidence means no retry, and a mean of 0.60 passes here.
        val mean = result.mean?.takeIf { !it.isNaN() && it in 0.0..1.0 } ?: return false
        return mean < 0.55
    }

    private fun isAction(text: String): Boolean {
        // A self-knowledge topic outranks every other pattern.
        if (SelfKnowledge.topic(text) != null) return false
        if (PhoneIntent.parse(text) != null || TimerIntent.parse(text) != null || MediaIntent.parse(text) != null ||
            WorldVision.isLookRequest(text) || FaceIdentityQuestion.matches(text) ||
            NameMemoryIntent.isNameStatement(text) || PantryIntent.parse(text) != null
        ) return true
        // Prefixes go in this order, with please twice, so "flora please can you please set"
        // reduces to "set".
        val normalized = text.lowercase().replace('’', '\'').trim()
            .removePrefix("hey flora ")
            .removePrefix("flora ")
            .removePrefix("please ")
            .removePrefix("can you ")
            .removePrefix("could you ")
            .removePrefix("please ")
        // Anchored at the start with a word boundary, so "set a timer" matches but "setting" does
        // not.
        val imperative = Regex(
            "^(?:set|start|remind|add|delete|remove|forget|clear|save|remember|learn|enrol|enroll|" +
                "pair|connect|disconnect|enable|disable|turn|switch|open|launch|tap|click|scroll|swipe|" +
                "call|send|reply|buy|pay|book|install|update|search|read|play|look)\\b"
        )
        return imperative.containsMatchIn(normalized) || BridgeIntent.extract(text) != null
    }

    fun message(result: SpeechRecognitionQuality): String {
        // Only null is checked, so a NaN mean gets the second message.
        if (result.mean == null) {
            return "Please check what I heard. Edit it, then tap Send, or Cancel and try Talk again."
        }
        return "I may have misheard some words. Edit what I heard, then tap Send, or Cancel and try Talk again."
    }
}
