/*
 * Turns free-form user text into reminder commands. parse collapses whitespace and strips trailing
 * punctuation, then tries patterns in a fixed order: save-place, the two scheduling phrasings,
 * numeric cancel, forget-place, then exact list and cancel-all phrases. Place names go through
 * cleanName and tasks through schedule; both return Clarify rather than null when a value fails
 * their checks.
 */
package online.telderia.floravivo

/**
 * Recognizes explicit location-reminder commands. Returns null when the text
 * is not one of them, and [Clarify] when it looks like one but can't be used.
 */
object LocationReminderIntent {
    sealed interface Command
    data class SaveHere(val name: String) : Command
    data class Schedule(
        val place: String,
        val transition: LocationReminderEngine.Transition,
        val task: String
    ) : Command
    data class Cancel(val id: String) : Command
    data object CancelAll : Command
    data object ListReminders : Command
    data object ListPlaces : Command
    data class ForgetPlace(val name: String) : Command
    data object Clarify : Command

    private val save = Regex(
        """^(?:remember|save) (?:this place|here|my current location) as (.+)$""",
        RegexOption.IGNORE_CASE
    )
    private val arrival = "(?:get (?:to )?|arrive (?:at )?|reach )"
    private val whenFirst = Regex(
        "^remind me when I ($arrival|leave )(.+?) to (.+)$",
        RegexOption.IGNORE_CASE
    )
    private val taskFirst = Regex(
        "^remind me to (.+?) when I ($arrival|leave )(.+)$",
        RegexOption.IGNORE_CASE
    )

    fun parse(text: String): Command? {
        // Whitespace is collapsed to single spaces because every pattern below matches single
        // literal spaces.
        val normalized = text.trim().trimEnd('.', '!', '?').replace(Regex("""\s+"""), " ")
        save.matchEntire(normalized)?.let {
            return cleanName(it.groupValues[1])?.let(::SaveHere) ?: Clarify
        }
        whenFirst.matchEntire(normalized)?.let {
            return schedule(it.groupValues[2], it.groupValues[1], it.groupValues[3])
        }
        taskFirst.matchEntire(normalized)?.let {
            return schedule(it.groupValues[3], it.groupValues[2], it.groupValues[1])
        }
        Regex("""^(?:cancel|delete|remove) location reminder (?:number |#)?([0-9]+)$""", RegexOption.IGNORE_CASE)
            .matchEntire(normalized)?.let { return Cancel(it.groupValues[1]) }
        Regex("""^forget (?:the )?(?:saved )?place (.+)$""", RegexOption.IGNORE_CASE)
            .matchEntire(normalized)?.let {
                return cleanName(it.groupValues[1])?.let(::ForgetPlace) ?: Clarify
            }
        return when (normalized.lowercase()) {
            "my location reminders", "list location reminders", "show location reminders" -> ListReminders
            "delete all location reminders", "cancel all location reminders" -> CancelAll
            "show saved places", "my saved places", "list saved places" -> ListPlaces
            else -> if (
                Regex("""^remind me .*when I (?:get|arrive|reach|leave)\b""", RegexOption.IGNORE_CASE)
                    .containsMatchIn(normalized)
            ) Clarify else null
        }
    }

    private fun schedule(place: String, verb: String, task: String): Command {
        val cleanPlace = cleanName(place) ?: return Clarify
        // A task that is blank or longer than 300 characters yields Clarify.
        val cleanTask = task.trim().takeIf { it.isNotEmpty() && it.length <= 300 } ?: return Clarify
        // The captured verb keeps its trailing space, hence trim; every arrival verb maps to
        // ENTER.
        val transition = if (verb.trim().equals("leave", ignoreCase = true)) {
            LocationReminderEngine.Transition.EXIT
        } else {
            LocationReminderEngine.Transition.ENTER
        }
        return Schedule(cleanPlace, transition, cleanTask)
    }

    fun cleanName(name: String): String? {
        val clean = name.trim().trim('"')
        // Outer quotes are removed after trimming, so spaces inside the quotes remain.
        if (clean.isEmpty() || clean.length > 60 || clean.any { it.isISOControl() }) return null
        return clean
    }
}
