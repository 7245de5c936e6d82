package online.telderia.floravivo

/**
 * What the running build offers and its defaults. [current] is read from BuildConfig; tests and
 * wording helpers can pass another edition.
 */
data class Edition(
    val basic: Boolean,
    val hands: Boolean = !basic,
    val modelPhoneActions: Boolean = !basic,
) {
    val advanced: Boolean get() = !basic
    /** The desktop hub (pairing, relay, vision through the hub) is an Advanced feature. */
    val hubFeatures: Boolean get() = advanced
    val hubAddressLabel: String get() = "Hub address"
    val notConnectedLine: String
        get() = if (hubFeatures) {
            "I'm not connected to a brain yet. Add a provider key under Brain, or pair with your desktop hub."
        } else {
            "I'm not connected to a brain yet. Add a provider key under Brain."
        }
    val chatGptAndCustomOffered: Boolean get() = advanced
    val calendarTools: Boolean get() = modelPhoneActions
    val contactsTools: Boolean get() = modelPhoneActions
    val brainNewsDefault: Boolean get() = advanced
    val verboseCameraLogDefault: Boolean get() = debugHooksOn
    val gestureCuesDefault: Boolean get() = advanced
    val platformRecognizerDefault: Boolean get() = true
    /** Backends the on-device model is measured on, in order. */
    val offlineBrainBackends: List<String> get() = listOf("cpu", "gpu")
    val offlineBrainReady: Boolean get() = true
    /** SHA-256 hashes of hub hosts this build refuses; this build refuses none. */
    val authorHubDeny: Set<String> get() = emptySet()

    companion object {
        val current = Edition(
            basic = BuildConfig.BASIC || BuildConfig.EDITION == "basic",
            hands = BuildConfig.HANDS,
            modelPhoneActions = BuildConfig.MODEL_PHONE_ACTIONS,
        )
        /** Test hooks run only in debug builds. */
        val debugHooksOn: Boolean get() = BuildConfig.DEBUG
    }
}
