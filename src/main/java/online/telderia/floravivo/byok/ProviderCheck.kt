package online.telderia.floravivo.byok

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Reads and formats one stored successful provider check. A stored time only
 *  counts while a key is present and the recorded model is still the current
 *  one; otherwise no check time is reported. */
object ProviderCheck {

    fun validAt(record: String?, hasKey: Boolean, model: String): Long? {
        if (record == null || !hasKey) return null
        // Records look like "model|millis", and lastIndexOf keeps any '|' inside the model name,
        // so "a|b|42" gives model "a|b" and time 42.
        val divider = record.lastIndexOf('|')
        // A divider at or before index 0 rejects a missing separator and an empty model.
        if (divider <= 0 || record.substring(0, divider) != model) return null
        // A non-numeric, zero or negative time reports no check.
        return record.substring(divider + 1).toLongOrNull()?.takeIf { it > 0 }
    }

    fun worksLine(at: Long, now: Long, locale: Locale = Locale.getDefault()): String {
        val checked = Calendar.getInstance().apply { timeInMillis = at }
        val today = Calendar.getInstance().apply { timeInMillis = now }
        // Both calendars use the default time zone, and a day only matches when year and
        // day-of-year both agree.
        val sameDay = checked.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
            checked.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
        val pattern = if (sameDay) "HH:mm" else "d MMM"
        return "Works · checked ${SimpleDateFormat(pattern, locale).format(Date(at))}"
    }
}
