package online.telderia.floravivo

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.PowerManager
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import online.telderia.floravivo.assistant.FloraVoiceInteractionService
import online.telderia.floravivo.hands.FloraHands
import org.robolectric.Shadows.shadowOf

/**
 * Android's settings screens that Flora opens, as a phone has them: each resolves to an activity of the phone's settings
 * app (the assistant role's request to the permission controller), and the assistant role is offered. `:allow` on one
 * turns on what it is for and goes back to Flora with the screen's result.
 */
object PhoneSettings {
    /** The screens opened for one app carry its `package:` uri. */
    private val forApp = listOf(
        Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
    )
    private val screens = forApp + listOf(
        Settings.ACTION_ACCESSIBILITY_SETTINGS, Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
        Settings.Panel.ACTION_WIFI, Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, RoleManager.ACTION_REQUEST_ROLE,
    )

    fun install(app: Context) {
        val packages = shadowOf(app.packageManager)
        screens.forEach { action ->
            val owner = if (action == RoleManager.ACTION_REQUEST_ROLE) app.packageManager.permissionControllerPackageName else "com.android.settings"
            val screen = ComponentName(owner, action)
            packages.addActivityIfNotPresent(screen)
            packages.addIntentFilterForActivity(screen, IntentFilter(action).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                if (action in forApp) addDataScheme("package")
            })
        }
        shadowOf(app.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_ASSISTANT)
    }

    /** What `:allow` turns on, for each screen that has one (phone control and message access have theirs in FloraDriver). */
    val turnsOn: Map<String, (Application) -> Unit> = mapOf(
        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS to ::exempt,
        Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS to ::exempt,
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS to { app ->
            shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
        },
        Settings.Panel.ACTION_WIFI to ::wifiOn,
        Settings.ACTION_WIFI_SETTINGS to ::wifiOn,
        RoleManager.ACTION_REQUEST_ROLE to ::assistant,
        Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS to ::assistant,
    )

    private fun exempt(app: Application) =
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)

    @Suppress("DEPRECATION")
    private fun wifiOn(app: Application) { app.getSystemService(WifiManager::class.java)!!.setWifiEnabled(true) }

    /** Flora holds the assistant role, and Android names her voice interaction service as the assistant. */
    private fun assistant(app: Application) {
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_ASSISTANT)
        val voice = ComponentName(app, FloraVoiceInteractionService::class.java).flattenToString()
        Settings.Secure.putString(app.contentResolver, "voice_interaction_service", voice)
        Settings.Secure.putString(app.contentResolver, "assistant", voice)
    }

    /** `:allow` on the settings screen Flora opened last: what it is for is on, and she is back. */
    fun allow(activity: Activity) {
        turnsOn.getValue(shadowOf(activity.application).peekNextStartedActivity().action!!)(activity.application)
        backToFlora(activity)
    }

    /** Phone control or message access switched on: Android's managers report it too, and Flora is back. */
    fun switchedOn(activity: Activity, service: Class<out Service>) {
        val app = activity.application
        if (service == FloraHands::class.java) {
            shadowOf(app.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(listOf(AccessibilityServiceInfo().apply {
                resolveInfo = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = app.packageName; name = service.name } }
            }))
        } else {
            shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationListenerAccessGranted(ComponentName(app, service), true)
        }
        backToFlora(activity)
    }

    /** The screen closes and Flora is back, with its result delivered where she waits for one. */
    private fun backToFlora(activity: Activity) =
        shadowOf(activity).receiveResult(shadowOf(activity.application).nextStartedActivity, Activity.RESULT_OK, null)
}
