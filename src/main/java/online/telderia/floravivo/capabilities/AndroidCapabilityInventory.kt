/*
 * Builds a fixed, ordered list of capability rows from one-shot reads of Android state: requested
 * manifest permissions, accessibility and notification-listener enablement, the location setting,
 * app notification enablement and assistant selection, together with the caller's observations.
 * Each read that throws, or whose service is missing, becomes null, meaning unknown, rather than
 * false. Every row goes through access(), which turns permissions, hardware and enablement into
 * AccessEvidence, asks AccessClassifier for a state, and attaches setup guidance.
 * permissionContribution and grant supply the runtime-grant part of that evidence, while feature
 * and hasAny supply the hardware part.
 */
package online.telderia.floravivo.capabilities

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import online.telderia.floravivo.assistant.AssistantSetup

/**
 * Bounded Android inventory reader for the rows this release can classify honestly.
 *
 * The reader asks no system service to start, registers no listener, scans no radio, reads no
 * sensor sample or notification contents, and opens no location provider. Unsupported rows remain
 * explicit notes rather than being composed into unavailable subsystem states.
 */
object AndroidCapabilityInventory {
    /**
     * Returns the rows in the order they are added below. Values in observed feed only the rows
     * that read them; the other rows use the system lookups or the defaults of access().
     */
    fun read(
        context: Context,
        observed: AppAccessObservations = AppAccessObservations(),
    ): List<CapabilityAccess> {
        // Package name, package manager and system services all come from the application context,
        // so the result does not depend on which Activity or Service calls this.
        val app = context.applicationContext
        val packageManager = app.packageManager
        // The two "no data" cases differ here. A missing requestedPermissions array gives an empty
        // set, so every listed permission counts as undeclared. A thrown lookup gives null, which
        // access() treats as an unavailable manifest.
        val declared = runCatching {
            packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
                .requestedPermissions
                ?.toSet()
                .orEmpty()
        }.getOrNull()
        // This is true only when an enabled service matches below, false when none does, and null
        // when the manager is absent or the query throws.
        val handsEnabled = runCatching {
            app.getSystemService(AccessibilityManager::class.java)
                ?.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
                ?.any { service ->
                    service.resolveInfo.serviceInfo.let {
                        // Both package and class name must match, so a service with the same class
                        // name in another package is not counted.
                        it.packageName == app.packageName &&
                            it.name == "online.telderia.floravivo.hands.FloraHands"
                    }
                }
        }.getOrNull()
        val inboxEnabled = runCatching {
            val listener = ComponentName(app.packageName, "online.telderia.floravivo.inbox.FloraInbox")
            // On API 27 and later the NotificationManager answers directly. Older versions parse
            // the secure setting as colon-separated flattened component names. Entries that fail
            // to unflatten are dropped, and a missing setting yields null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                app.getSystemService(NotificationManager::class.java)
                    ?.isNotificationListenerAccessGranted(listener)
            } else {
                Settings.Secure.getString(
                    app.contentResolver,
                    "enabled_notification_listeners",
                )?.split(':')?.mapNotNull { ComponentName.unflattenFromString(it) }?.contains(listener)
            }
        }.getOrNull()
        val locationEnabled = runCatching {
            // isLocationEnabled needs API 28. Before that, the secure LOCATION_MODE is compared
            // with LOCATION_MODE_OFF. If the setting is absent, getInt throws, and runCatching
            // turns that into null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                app.getSystemService(LocationManager::class.java)?.isLocationEnabled
            } else {
                run {
                    Settings.Secure.getInt(
                        app.contentResolver,
                        Settings.Secure.LOCATION_MODE,
                    ) != Settings.Secure.LOCATION_MODE_OFF
                }
            }
        }.getOrNull()
        val notificationsEnabled = runCatching {
            NotificationManagerCompat.from(app).areNotificationsEnabled()
        }.getOrNull()
        // The same selection flag feeds both userEnabled and readiness of the assistant row, and
        // the two descriptions make up its note.
        val assistant = AssistantSetup.state(app)

        return buildList {
            // userEnabled prefers picturesUserEnabled. When that is null, takeIf keeps cameraReady
            // only if it is true. For example, null and false give userEnabled null with readiness
            // false, so a failed readiness check is not reported as the user turning the camera
            // off.
            add(
                access(
                    declared, app, CapabilityId.CAMERA, "Camera", usesPermission = true,
                    hardware = feature(packageManager, PackageManager.FEATURE_CAMERA_ANY),
                    permissions = listOf(Manifest.permission.CAMERA),
                    userEnabled = observed.picturesUserEnabled ?: observed.cameraReady?.takeIf { it },
                    readiness = observed.cameraReady,
                    setupDestination = CapabilitySetup.Destination.APP_PERMISSIONS,
                    note = "Permission and a finite app readiness observation are separate. Android privacy switches, camera contention and background rules can still prevent a capture.",
                ),
            )
            // This follows the same fallback as the camera row: microphoneUserEnabled, otherwise
            // microphoneReady only when it is true.
            add(
                access(
                    declared, app, CapabilityId.MICROPHONE, "Microphone", usesPermission = true,
                    hardware = feature(packageManager, PackageManager.FEATURE_MICROPHONE),
                    permissions = listOf(Manifest.permission.RECORD_AUDIO),
                    userEnabled = observed.microphoneUserEnabled ?: observed.microphoneReady?.takeIf { it },
                    readiness = observed.microphoneReady,
                    setupDestination = CapabilitySetup.Destination.APP_PERMISSIONS,
                    note = "A granted permission does not prove the microphone is active or usable. No audio was opened or recorded by this inventory.",
                ),
            )
            // Either location permission satisfies this row. Coarse alone can mark it compiled and
            // granted. userEnabled is the device location switch, and readiness keeps the default
            // true.
            add(
                access(
                    declared, app, CapabilityId.LOCATION, "Foreground location", usesPermission = true,
                    hardware = feature(packageManager, PackageManager.FEATURE_LOCATION),
                    permissions = listOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                    ),
                    userEnabled = locationEnabled,
                    setupDestination = CapabilitySetup.Destination.LOCATION,
                    note = "Access ready permits a foreground request; no coordinates were read. Approximate access may be the only grant. Background location is a separate workflow.",
                    anyPermissionIsSufficient = true,
                ),
            )
            // Below API 33 the permission list is empty. permissionContribution then returns true
            // and the manifest read is ignored, so the state rests on hardware and
            // areNotificationsEnabled.
            add(
                access(
                    declared, app, CapabilityId.NOTIFICATIONS, "App notifications", usesPermission = true,
                    hardware = true,
                    permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        listOf(Manifest.permission.POST_NOTIFICATIONS)
                    } else emptyList(),
                    userEnabled = notificationsEnabled,
                    setupDestination = CapabilitySetup.Destination.NOTIFICATIONS,
                    note = "App-level posting access only. Channel settings, Do Not Disturb and Android delivery policies can still suppress an alert.",
                ),
            )
            // With no permissions listed, includedInBuild is true even if the manifest read
            // failed. Enablement comes from the accessibility lookup, and connection comes from
            // the caller.
            add(
                access(
                    declared, app, CapabilityId.HANDS, "Flora hands", usesPermission = true, hardware = true,
                    permissions = emptyList(), userEnabled = handsEnabled, readiness = observed.handsConnected,
                    setupDestination = CapabilitySetup.Destination.ACCESSIBILITY,
                    note = "Phone control. Enabled accessibility access and a currently connected service are separate; this grants no universal phone control.",
                ),
            )
            // This is built like the hands row. The notification-listener grant supplies
            // userEnabled, and inboxConnected supplies readiness.
            add(
                access(
                    declared, app, CapabilityId.INBOX, "Notification previews", usesPermission = true, hardware = true,
                    permissions = emptyList(), userEnabled = inboxEnabled, readiness = observed.inboxConnected,
                    setupDestination = CapabilitySetup.Destination.NOTIFICATION_ACCESS,
                    note = "Message previews. Reads supported active notification previews after user setup; it is not full account or chat history access.",
                ),
            )
            add(
                access(
                    declared, app, CapabilityId.ASSISTANT_ROLE, "Default assistant", usesPermission = true, hardware = true,
                    permissions = emptyList(), userEnabled = assistant.selectedAssistant,
                    readiness = assistant.selectedAssistant,
                    setupDestination = CapabilitySetup.Destination.ASSISTANT,
                    note = assistant.supportDescription() + " " + assistant.selectionDescription() +
                        " Assistant selection does not grant microphone, camera, accessibility or notification access, and does not prove an active session.",
                ),
            )
            // userEnabled keeps the default true. Hardware is present if any one of the five
            // sensor features is reported.
            add(
                access(
                    declared, app, CapabilityId.ORDINARY_SENSORS, "Ordinary phone sensors", usesPermission = true,
                    hardware = hasAny(
                        packageManager,
                        PackageManager.FEATURE_SENSOR_ACCELEROMETER, PackageManager.FEATURE_SENSOR_GYROSCOPE,
                        PackageManager.FEATURE_SENSOR_LIGHT, PackageManager.FEATURE_SENSOR_PROXIMITY,
                        PackageManager.FEATURE_SENSOR_BAROMETER,
                    ),
                    permissions = emptyList(),
                    readiness = observed.ordinarySensorsReady,
                    note = "Android reports ordinary sensor hardware, but hardware alone does not establish usable readings. Readiness stays unknown until the existing explicit short check supplies an observation. This inventory registers no listener and grants no body sensor or high-rate access.",
                ),
            )
            // With usesPermission = false, includedInBuild is false and the permission list is
            // empty. The state then rests on hardware with the true defaults for userEnabled and
            // readiness.
            add(
                access(
                    declared, app, CapabilityId.BLUETOOTH, "Bluetooth", usesPermission = false,
                    hardware = feature(packageManager, PackageManager.FEATURE_BLUETOOTH),
                    note = "Optional Bluetooth connection module is not included. Hardware does not establish paired-device or connection access; no adapter or device was queried.",
                ),
            )
            add(
                access(
                    declared, app, CapabilityId.BLE, "Bluetooth Low Energy", usesPermission = false,
                    hardware = feature(packageManager, PackageManager.FEATURE_BLUETOOTH_LE),
                    note = "Optional BLE module is not included. A future bounded workflow needs Android-version-specific nearby-device grants and explicit selection; no scan was performed.",
                ),
            )
            add(
                access(
                    declared, app, CapabilityId.NFC, "NFC", usesPermission = false,
                    hardware = feature(packageManager, PackageManager.FEATURE_NFC),
                    note = "Optional foreground NFC reader module is not included. A tag protocol, user action and NFC-enabled state would still be required.",
                ),
            )
            add(
                access(
                    declared, app, CapabilityId.USB_HOST, "USB host", usesPermission = false,
                    hardware = feature(packageManager, PackageManager.FEATURE_USB_HOST),
                    note = "Optional USB device module is not included. Permission is for one user-selected compatible device, not every USB device or unrestricted file access.",
                ),
            )
            add(
                access(
                    declared, app, CapabilityId.UWB, "Ultra-wideband", usesPermission = false,
                    hardware = feature(packageManager, PackageManager.FEATURE_UWB),
                    note = "Optional UWB ranging module is not included. It needs a supported phone, Android API and compatible peer; hardware alone does not establish ranging access.",
                ),
            )
            // Either step feature counts as hardware. Like the other rows with usesPermission =
            // false, this row is never included in the build.
            add(
                access(
                    declared, app, CapabilityId.ACTIVITY_RECOGNITION, "Step/activity recognition", usesPermission = false,
                    hardware = hasAny(
                        packageManager,
                        PackageManager.FEATURE_SENSOR_STEP_COUNTER,
                        PackageManager.FEATURE_SENSOR_STEP_DETECTOR,
                    ),
                    note = "Optional step/activity workflow is not included. Android 10+ activity-recognition permission is separate from ordinary motion sensor access.",
                ),
            )
            // Hardware is passed as null, so this row always reports unknown hardware presence.
            add(
                access(
                    declared, app, CapabilityId.HEALTH, "Health data", usesPermission = false, hardware = null,
                    note = "Optional Health Connect integration is not included. Availability and record-specific user grants depend on a supported Android/Health Connect target; no health store was queried.",
                ),
            )
        }
    }

    /**
     * A throwing feature query is reported as null (unknown), not as absent.
     */
    private fun feature(packageManager: PackageManager, feature: String): Boolean? =
        runCatching { packageManager.hasSystemFeature(feature) }.getOrNull()

    // True if any feature is present, unknown if any lookup failed, otherwise false.
    private fun hasAny(packageManager: PackageManager, vararg features: String): Boolean? {
        val states = features.map { feature(packageManager, it) }
        // A present feature outranks an unknown one. Accelerometer false, gyroscope null and light
        // true give true. Without the light sensor the same input gives null.
        return when {
            states.any { it == true } -> true
            states.any { it == null } -> null
            else -> false
        }
    }

    /**
     * A thrown permission check becomes null, which the callers keep apart from a definite denial.
     */
    private fun grant(context: Context, permission: String): Boolean? =
        runCatching {
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }.getOrNull()

    /**
     * Combines one row's inputs into evidence, classifies it, and lists the permissions still to
     * request. Defaults of true for userEnabled and readiness mean that omitted inputs never hold
     * a row back.
     */
    private fun access(
        declared: Set<String>?,
        context: Context,
        capability: CapabilityId,
        label: String,
        usesPermission: Boolean,
        hardware: Boolean?,
        permissions: List<String> = emptyList(),
        userEnabled: Boolean? = true,
        readiness: Boolean? = true,
        setupDestination: CapabilitySetup.Destination? = null,
        note: String,
        anyPermissionIsSufficient: Boolean = false,
    ): CapabilityAccess {
        // A failed manifest read matters only when the row actually lists permissions.
        val manifestUnavailable = permissions.isNotEmpty() && declared == null
        // Compiled means usesPermission and the listed permissions are declared: all of them, or
        // any one when anyPermissionIsSufficient is set. For example, if only coarse location is
        // declared, the location row is compiled, but a camera row with an empty declared set is
        // not. When the manifest is unavailable, the row is still counted as compiled.
        val permissionCompiled = usesPermission && (
                permissions.isEmpty() || manifestUnavailable ||
                    if (anyPermissionIsSufficient) permissions.any { declared?.contains(it) == true }
                    else declared?.containsAll(permissions) == true)
        // When the manifest cannot be read, runtime checks are skipped and the grant stays
        // unknown.
        val grant = if (manifestUnavailable) null else permissionContribution(
            context, permissions, anyPermissionIsSufficient,
        )
        val evidence = AccessEvidence(
            includedInBuild = permissionCompiled,
            hardwarePresent = hardware,
            permissionGranted = grant,
            userEnabled = userEnabled,
            operationReady = readiness,
        )
        // The classifier sees only this evidence; the label, note and destination do not affect
        // the state.
        val state = AccessClassifier.classify(evidence)
        // Only for PERMISSION_NEEDED, each permission is checked again. A permission is kept only
        // if it is declared and definitely denied, so undeclared or unknown ones are never offered
        // for request. If both location permissions are declared and denied, both are listed.
        val missing = if (state == AccessState.PERMISSION_NEEDED) {
            permissions.filter { declared?.contains(it) == true && grant(context, it) == false }
        } else emptyList()
        return CapabilityAccess(
            id = capability,
            title = label,
            state = state,
            evidence = evidence,
            detail = note,
            setup = AccessClassifier.setupFor(capability, state, missing, setupDestination),
        )
    }

    private fun permissionContribution(
        context: Context,
        permissions: List<String>,
        anyPermissionIsSufficient: Boolean,
    ): Boolean? {
        // A row with no runtime permissions counts as granted, so its state depends on the other
        // evidence.
        if (permissions.isEmpty()) return true
        val grants = permissions.map { grant(context, it) }
        // In any-of mode one true wins, and null outranks false. In all-of mode one false wins,
        // and null outranks true. For example, [true, null] gives true in any-of mode and null in
        // all-of mode.
        return if (anyPermissionIsSufficient) {
            when {
                grants.any { it == true } -> true
                grants.any { it == null } -> null
                else -> false
            }
        } else {
            when {
                grants.any { it == false } -> false
                grants.any { it == null } -> null
                else -> true
            }
        }
    }
}
