package online.telderia.floravivo

/**
 * Builds the spoken reply for a name request: saves [name] when one is given,
 * otherwise reads back the stored owner name.
 */
internal suspend fun FloraViewModel.nameMemoryLine(name: String?, saveExisting: Boolean): String {
    if (name != null) {
        // A thrown save counts as a failed save, so the user hears the retry line.
        val saved = runCatching { memory.saveOwnerName(name) }.getOrDefault(false)
        return if (saved) "I'll remember your name as $name." else "I couldn't save your name. Please try again."
    }
    // A failed read is treated like no stored name.
    val saved = runCatching { memory.ownerName() }.getOrNull()
    return when {
        saved == null -> "I haven't saved your name yet. Tell me: my name is, followed by your name."
        saveExisting -> "Your name is $saved, and it's saved on this device."
        else -> "Your name is $saved."
    }
}
