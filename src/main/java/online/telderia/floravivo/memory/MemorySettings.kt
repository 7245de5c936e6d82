package online.telderia.floravivo.memory

import android.content.Context
import android.content.SharedPreferences

/**
 * The owner's memory settings, kept in a private preferences store.
 *
 * Memory-only fallbacks only protect the current session if disk persistence fails; ordinary
 * reads always use the durable store first.
 */
class MemorySettings(private val prefs: SharedPreferences) {

    constructor(context: Context) : this(
        context.applicationContext
            .getSharedPreferences("flora_memory_settings", Context.MODE_PRIVATE)
    )

    /**
     * Whether conversations are condensed into memory. Defaults `true` so memory works from the
     * first run.
     */
    var autoLearn: Boolean
        get() = !turnedOffInMemory && try {
            prefs.getBoolean(KEY_AUTO_LEARN, true)
        } catch (e: Exception) {
            // An unreadable preference counts as off.
            false
        }
        set(value) {
            val persisted = try {
                prefs.edit().putBoolean(KEY_AUTO_LEARN, value).commit()
            } catch (_: Exception) {
                false
            }
            // A failed write of false still turns learning off for the whole process. Turning it
            // back on clears that only after the write is persisted.
            if (!value && !persisted) {
                turnedOffInMemory = true
            } else if (value && persisted) {
                turnedOffInMemory = false
            }
        }

    /**
     * When memory last distilled successfully; the anchor of the reflection schedule.
     */
    var lastReflectionAt: Long
        get() = try {
            // The later of the stored and in-memory anchors wins, so a run whose save failed still
            // counts.
            maxOf(prefs.getLong(KEY_LAST_REFLECT, 0L), lastReflectionInMemory)
        } catch (e: Exception) {
            // An unreadable anchor is reported as a run far in the future.
            UNREADABLE_LAST_RUN
        }
        set(value) {
            val persisted = try {
                prefs.edit().putLong(KEY_LAST_REFLECT, value).commit()
            } catch (_: Exception) {
                false
            }
            if (!persisted) {
                // maxOf keeps the in-memory anchor from moving backward.
                lastReflectionInMemory = maxOf(lastReflectionInMemory, value)
            }
        }

    companion object {
        private const val KEY_AUTO_LEARN = "auto_learn"
        private const val KEY_LAST_REFLECT = "last_reflection_at"
        /**
         * This leaves headroom: adding any value up to three quarters of Long.MAX_VALUE stays in
         * range.
         */
        private const val UNREADABLE_LAST_RUN = Long.MAX_VALUE / 4

        @Volatile
        private var turnedOffInMemory = false

        @Volatile
        private var lastReflectionInMemory = 0L

        /** Process-wide fallback state deliberately survives individual settings objects. */
        internal fun resetInMemoryFallbacks() {
            turnedOffInMemory = false
            lastReflectionInMemory = 0L
        }
    }
}
