/*
 * Keeps a SpeechTimingPolicy in step with private shared preferences. The policy is rebuilt from
 * the stored mode and learned grace at construction, and each change is written back.
 */
package online.telderia.floravivo

import android.content.Context

/** Durable, per-phone speech timing preferences plus its spoken/typed explanation. */
class SpeechTimingSettings(context: Context) {
    private val prefs = context.getSharedPreferences("flora_speech_timing", Context.MODE_PRIVATE)
    val policy: SpeechTimingPolicy = SpeechTimingPolicy(
        mode = SpeechTimingPolicy.Mode.entries.firstOrNull {
            it.name == prefs.getString("mode", SpeechTimingPolicy.Mode.AUTO.name)
        } ?: SpeechTimingPolicy.Mode.AUTO,
        learnedGraceMs = prefs.getLong("grace_ms", SpeechTimingPolicy.DEFAULT_AUTO_GRACE_MS),
    )

    fun select(mode: SpeechTimingPolicy.Mode) {
        policy.mode = mode
        // The in-memory policy changes first, and apply() saves asynchronously.
        prefs.edit().putString("mode", mode.name).apply()
    }

    fun resumedAfterEndpoint(gapMs: Long) {
        policy.resumedAfterEndpoint(gapMs)
        // The grace is saved even when the policy ignored the gap, rewriting the same value.
        prefs.edit().putLong("grace_ms", policy.learnedGraceMs).apply()
    }

    fun description(): String = policy.description()

    /** User-visible local context for settings questions and explicit timing reviews. */
    fun context(): String = "Listening pace: ${policy.mode.name.lowercase()}. " +
        "The app can change it locally: say reply quicker, give me more time, or adapt to my pauses. " +
        "Automatic mode learns bounded pause timing on this phone. " +
        "Silence targets are hints, never a guaranteed response time."
}
