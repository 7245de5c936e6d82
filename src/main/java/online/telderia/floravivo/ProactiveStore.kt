package online.telderia.floravivo

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists the proactive-greeting enabled flag and the date of the last opener.
 *
 * The caller supplies the current date string, so this store has no clock
 * dependency.
 */
class ProactiveStore(context: Context) {
    /**
     * This is a separate preferences file from flora_power, so clearing one leaves the other
     * intact.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("flora_proactive", Context.MODE_PRIVATE)

    /**
     * The keys are private so that only this class reads or writes them.
     */
    private companion object {
        const val KEY_ENABLED = "proactive_enabled"
        const val KEY_LAST_OPENED_DATE = "proactive_last_opened_date"
        // On by default.
        const val DEFAULT_ENABLED = true
    }

    /** Whether proactive greetings are enabled. Defaults to true. */
    var enabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, DEFAULT_ENABLED)
        set(value) = prefs.edit().putBoolean(KEY_ENABLED, value).apply()

    /** Date string of the last opener, or empty string if never. */
    var lastOpenedDate: String
        get() = prefs.getString(KEY_LAST_OPENED_DATE, "") ?: ""
        /**
         * The setter is private, so the date changes only through markOpened. apply() updates
         * memory at once and writes to disk later.
         */
        private set(value) = prefs.edit().putString(KEY_LAST_OPENED_DATE, value).apply()

    /**
     * Whether an opener already fired on [today].
     * The caller passes the current date string.
     */
    fun openedToday(today: String): Boolean = lastOpenedDate == today

    /** Record that an opener happened on [today]. */
    fun markOpened(today: String) {
        // openedToday compares strings exactly, so callers must pass dates in the same format to
        // both methods.
        lastOpenedDate = today
    }
}
