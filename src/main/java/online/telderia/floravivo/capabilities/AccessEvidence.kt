package online.telderia.floravivo.capabilities

/** Facts observed for one capability. Unknown fields prohibit an available claim. */
data class AccessEvidence(
    val includedInBuild: Boolean,
    val hardwarePresent: Boolean?,
    val permissionGranted: Boolean?,
    val userEnabled: Boolean?,
    val operationReady: Boolean?
)
