package online.telderia.floravivo

/**
 * Answers a location-reminder command and always releases the perception service's
 * reminder request afterwards. Scheduling while on screen with location permission
 * prepares location monitoring first; otherwise its current availability is used.
 */
internal suspend fun FloraViewModel.handleLocationReminder(command: LocationReminderIntent.Command) {
    val service = PerceptionService.current()
    try {
        // Only a Schedule made on screen with location permission may prepare monitoring; every
        // other command just reads current availability.
        val locationMonitoring = if (command is LocationReminderIntent.Schedule &&
            onScreen &&
            LocationReminderController.locationAllowed(getApplication())
        ) {
            service?.prepareLocationReminders() == true
        } else {
            service?.locationMonitoringAvailable == true
        }
        val controller = LocationReminderController(getApplication())
        speakLine(controller.handle(command, locationMonitoring), Mood.IDLE)
    } finally {
        // Runs even when handle or speakLine throws, so the reminder request is always released.
        service?.finishLocationReminderRequest()
    }
}
