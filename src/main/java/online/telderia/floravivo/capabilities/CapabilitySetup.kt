/*
 * Models how a capability can be set up: by a runtime permission request, a system settings
 * screen, an in-app action, or not at all with an explanation. Being sealed, a when over it must
 * handle all four cases.
 */
package online.telderia.floravivo.capabilities

import android.Manifest

sealed class CapabilitySetup {
    data class RuntimePermissions(
        val permissions: List<String>,
    ) : CapabilitySetup() {
        /**
         * Construction throws IllegalArgumentException for an empty list or any permission outside
         * the companion's set; listOf(CAMERA, RECORD_AUDIO) passes, READ_CONTACTS fails.
         */
        init {
            // Only a non-empty list of allowed runtime permissions is accepted.
            require(permissions.isNotEmpty() && permissions.all { it in safeRuntimePermissions })
        }
    }

    data class SystemSettings(
        val destination: Destination,
    ) : CapabilitySetup()

    data class InAppAction(
        val capability: CapabilityId,
    ) : CapabilitySetup()

    data class Unavailable(
        val explanation: String,
    ) : CapabilitySetup()

    enum class Destination {
        APP_PERMISSIONS,
        LOCATION,
        NOTIFICATIONS,
        ACCESSIBILITY,
        NOTIFICATION_ACCESS,
        ASSISTANT,
    }

    companion object {
        private val safeRuntimePermissions = setOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
    }
}
