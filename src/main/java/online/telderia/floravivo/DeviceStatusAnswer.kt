package online.telderia.floravivo

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Environment
import android.os.StatFs
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Answers questions about the phone's own battery, charging state, network
 * and storage straight from a status read, with no model involved.
 *
 * Deliberately narrow: only questions asked of Flora itself match. Anything
 * the patterns miss gets no answer here.
 */
object DeviceStatusAnswer {
    enum class Topic { BATTERY, CHARGING, ONLINE, STORAGE }

    // Optional wake phrase and "please" before the question itself.
    private const val LEAD = "^(?:(?:hey flora|hi flora|flora)[, ]+)?(?:please )?"

    /**
     * Patterns are used with matches(), so they must cover the whole normalised transcript. Any
     * extra words, such as "and the weather", mean no match.
     */
    private val BATTERY_Q = Regex(
        LEAD + "(?:" +
            "what(?:'s| is)? (?:your|the|my) battery(?: level| percentage| percent| at| charge| life)*" +
            "|what(?:'s| is)? (?:your|the) (?:battery )?(?:level|percentage|charge)" +
            "|how(?:'s| is) (?:your|the) battery(?: doing| looking)?" +
            "|how much battery(?: do you have| have you got| have you| is left| is there left|" +
                " left| do you have left| have you got left)?" +
                "|how much (?:power|charge) (?:do you have|have you got|is left)(?: left)?" +
                "|how charged are you" +
                "|battery (?:level|percentage|percent|status)" +
                "|check (?:your|the) battery|(?:tell me )?(?:your|the) battery (?:level|percentage|status)" +
                ")\$",
    )

    private val CHARGING_Q = Regex(
        LEAD + "(?:are you (?:currently )?(?:charging|plugged in|on charge|on the charger|on power)" +
            "|is (?:the|your) (?:phone|battery) (?:charging|plugged in)|are you connected to (?:power|the charger))\$",
    )

    private val ONLINE_Q = Regex(
        LEAD + "(?:" +
            "are you (?:currently )?(?:online|offline|connected to the internet|connected to internet|on the internet)" +
            "|do you have (?:an? )?(?:internet|internet connection|data)(?: connection)?" +
            "|have you got (?:internet|an internet connection)|is (?:the|your) internet (?:working|on|connected|down)" +
            "|is there (?:an )?internet(?: connection)?|am i online" +
            ")\$",
    )

    private val STORAGE_Q = Regex(
        LEAD + "(?:how much (?:free )?(?:storage|space|memory space)(?: do you have| have you got| is left| is free| is there| do you have left| have you got left)?(?: left| free)?" +
            "|how much (?:storage|space) is (?:free|left|available)" +
            "|how full is (?:your|the) (?:storage|phone)|what(?:'s| is) (?:your|the) (?:free )?(?:storage|space)(?: left| free)?" +
            "|are you (?:running )?out of (?:storage|space))\$",
    )

    // Classifies a transcript as a device-status question, or null. Charging
    // is checked before battery so charging questions get the charging answer.
    fun topic(said: String): Topic? {
        // Curly apostrophes become straight so "what’s" matches the patterns. Punctuation is cut
        // before the last trim so "battery ?" still matches.
        var u = said.trim()
            .lowercase()
            .replace('’', '\'')
            .trimEnd('?', '.', '!')
            .trim()
        // Long utterances are not treated as direct status questions, which also bounds the regex
        // work per transcript.
        if (u.isEmpty() || u.length > 80) return null
        return when {
            CHARGING_Q.matches(u) -> Topic.CHARGING
            BATTERY_Q.matches(u) -> Topic.BATTERY
            ONLINE_Q.matches(u) -> Topic.ONLINE
            STORAGE_Q.matches(u) -> Topic.STORAGE
            else -> null
        }
    }

    /**
     * Answers [said] from the status returned by [read], or returns null when
     * the question is not a device-status one, the read fails, or the needed
     * value is missing.
     */
    fun answer(said: String, read: () -> DeviceStatus): QuickAnswer.Result? {
        val topic = topic(said) ?: return null
        val s = try {
            read()
        } catch (_: Exception) {
            return null // a failed read leaves no answer
        }
        val sentence = render(topic, s) ?: return null
        return QuickAnswer.Result(sentence)
    }

    /**
     * Returns null when the reading the topic needs is unavailable, rather
     * than an apologetic sentence.
     */
    fun render(topic: Topic, s: DeviceStatus): String? = when (topic) {
        Topic.BATTERY -> {
            val pct = s.batteryPercent ?: return null
            // With charging unknown, the sentence just ends after the percentage.
            val charging = when (s.charging) {
                true -> " and I'm charging"
                false -> " and I'm not charging"
                null -> ""
            }
            "My battery is at $pct percent$charging."
        }

        Topic.CHARGING -> {
            val charging = s.charging ?: return null
            val level = s.batteryPercent?.let { " My battery is at $it percent." } ?: ""
            if (charging) "Yes, I'm charging.$level" else "No, I'm running on my battery.$level"
        }

        Topic.ONLINE -> {
            val online = s.online ?: return null
            if (online)
                "Yes, I'm online."
            else
                "No, I'm offline right now. I can still tell the time and date, do sums and conversions, set timers and reminders, and use what I remember."
        }

        Topic.STORAGE -> {
            val free = s.freeBytes
            val total = s.totalBytes
            // Negative free space counts as unavailable. A missing or non-positive total still
            // allows a free-only answer.
            if (free == null || free < 0) {
                null
            } else if (total == null || total <= 0) {
                "I have ${gigabytes(free)} free."
            } else {
                "I have ${gigabytes(free)} free out of ${gigabytes(total)}."
            }
        }
    }

    // Decimal gigabytes: whole numbers from 10 up, one decimal place below,
    // with trailing ".0" dropped.
    fun gigabytes(bytes: Long): String {
        // 12_400_000_000 gives "12 gigabytes". 3_450_000_000 gives 34.5, which rounds to 35 and
        // prints "3.5 gigabytes". 1_020_000_000 gives 1.0, which prints "1 gigabyte".
        // 9_960_000_000 rounds to 10.0 and prints "10 gigabytes".
        val gb = bytes / 1_000_000_000.0
        if (gb >= 10) return "${Math.round(gb)} gigabytes"
        val r = Math.round(gb * 10) / 10.0
        // Locale.ROOT keeps the decimal point a dot whatever the device locale is.
        val s = if (r == kotlin.math.floor(r)) "${r.toLong()}" else "%.1f".format(Locale.ROOT, r)
        return if (s == "1") "1 gigabyte" else "$s gigabytes"
    }

    fun read(context: Context): DeviceStatus {
        // Each read keeps its result or its null, so one failed read does not
        // lose the others.
        var battery: Int? = null
        var charging: Boolean? = null
        try {
            val bm = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            if (bm != null) {
                val level = bm.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale = bm.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
                // A level of 45 on a scale of 50 gives 90. A missing level (-1) or a zero scale
                // gives null rather than a wrong percentage.
                battery = if (level >= 0 && scale > 0) ((level * 100f) / scale).roundToInt().coerceIn(0, 100) else null
                // Any plug type counts, so a full battery that is still plugged in reads as
                // charging.
                val plugged = bm.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
                val status = bm.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                charging = plugged || status == BatteryManager.BATTERY_STATUS_CHARGING
            } else {
                battery = null; charging = null
            }
        } catch (_: Exception) {
            // A level computed before the failure is kept; only charging is cleared.
            charging = null
        }

        val online = try {
            val cm = context.getSystemService(ConnectivityManager::class.java)
            val active = cm?.activeNetwork
            val caps = cm?.getNetworkCapabilities(active)
            // A missing manager, no active network or no capabilities gives false, not null. Only
            // an exception leaves online unknown. Without the validated flag, a network that
            // cannot reach the internet reads as offline.
            caps != null &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } catch (_: Exception) {
            null
        }

        var free: Long? = null
        var total: Long? = null
        try {
            val stat = StatFs(Environment.getDataDirectory().path)
            free = stat.availableBytes
            total = stat.totalBytes
        } catch (_: Exception) {
        }

        return DeviceStatus(battery, charging, online, free, total)
    }
}
