/*
 * Logs each DirectBrain usage report under tag "FloraUsage": provider id, model, and prompt,
 * cached and completion counts.
 */
package online.telderia.floravivo

import android.util.Log

import online.telderia.floravivo.byok.DirectBrain

/** Logs token usage reported by DirectBrain; counts only, never contents. */
object UsageLog {
    fun install() {
        // An already installed sink is kept, so repeated calls don't replace it.
        if (DirectBrain.usageSink != null) return
        DirectBrain.usageSink = { kind, provider, model, usage ->
            Log.i(
                "FloraUsage",
                "kind=$kind provider=${provider.id} model=$model " +
                    "in=${usage.prompt} cached=${usage.cachedPrompt} out=${usage.completion}",
            )
        }
    }
}
