package online.telderia.floravivo.capabilities

object AccessClassifier {
    /**
     * Checks run in priority order and the first match wins, so evidence with both hardwarePresent
     * and permissionGranted false yields HARDWARE_ABSENT.
     */
    fun classify(value: AccessEvidence): AccessState = when {
        !value.includedInBuild -> AccessState.BUILD_NOT_INCLUDED
        value.hardwarePresent == false -> AccessState.HARDWARE_ABSENT
        value.permissionGranted == false -> AccessState.PERMISSION_NEEDED
        value.userEnabled == false -> AccessState.USER_DISABLED
        // Reached only when no fact is false, so any null gives UNKNOWN even if operationReady is
        // true.
        value.hardwarePresent == null || value.permissionGranted == null || value.userEnabled == null -> AccessState.UNKNOWN
        // AVAILABLE needs all three facts true and operationReady exactly true; a null or false
        // operationReady falls to UNKNOWN.
        value.operationReady == true -> AccessState.AVAILABLE
        else -> AccessState.UNKNOWN
    }

    fun setupFor(
        id: CapabilityId,
        state: AccessState,
        missingRuntimePermissions: List<String>,
        destination: CapabilitySetup.Destination?
    ): CapabilitySetup = when {
        state == AccessState.BUILD_NOT_INCLUDED -> CapabilitySetup.Unavailable(
            "This build has no workflow for this capability. Android settings cannot add it."
        )
        state == AccessState.HARDWARE_ABSENT -> CapabilitySetup.Unavailable(
            "This phone does not report the required hardware."
        )
        // PERMISSION_NEEDED with an empty list falls through to the destination and sensor checks
        // below.
        state == AccessState.PERMISSION_NEEDED && missingRuntimePermissions.isNotEmpty() ->
            CapabilitySetup.RuntimePermissions(missingRuntimePermissions.distinct())
        // Applies to any remaining state, including AVAILABLE and UNKNOWN, whenever a destination
        // is given.
        destination != null -> CapabilitySetup.SystemSettings(destination)
        id == CapabilityId.ORDINARY_SENSORS -> CapabilitySetup.InAppAction(id)
        else -> CapabilitySetup.Unavailable(
            "No supported generic permission or setup action exists for this capability."
        )
    }
}
