/*
 * Wraps the Android framework calls behind the hands: listing and launching apps, switching the
 * back camera's torch, and opening accessibility settings. Each function runs its body inside
 * runCatching, so a thrown exception comes back as an empty list, false, or a "failed: ..." word
 * instead of propagating. The functions share no state and each works from the Context the caller
 * passes.
 */
package online.telderia.floravivo.hands

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.provider.Settings

/** The non-UI device actions behind the hands: apps, torch, settings. */
object PhoneActions {

    /** Launchable apps (those with a launcher activity) other than Flora, one per package. */
    fun installedApps(context: Context): List<HandsMatch.App> = runCatching {
        val pm = context.packageManager
        // Matching on MAIN plus LAUNCHER picks out the activities a home screen would show as
        // icons.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        pm.queryIntentActivities(intent, PackageManager.MATCH_ALL)
            .filter { it.activityInfo.packageName != context.packageName }
            .map {
                // A package with several launcher activities yields several entries here;
                // distinctBy below keeps only the first one for each package.
                HandsMatch.App(
                    label = it.loadLabel(pm).toString(),
                    pkg = it.activityInfo.packageName,
                )
            }
            .distinctBy { it.pkg }
    }.getOrDefault(emptyList())

    fun openApp(context: Context, pkg: String): Boolean = runCatching {
        // This return leaves openApp itself with false, because runCatching's lambda is inlined;
        // null means the package has no launch intent.
        val launch = context.packageManager.getLaunchIntentForPackage(pkg) ?: return false
        // NEW_TASK lets the launch work from a Context that is not an Activity.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        context.startActivity(launch)
        true
    }.getOrDefault(false)

    /** Flashlight via the back camera's torch. Returns a short status word. */
    fun torch(context: Context, on: Boolean): String = runCatching {
        val mgr = context.getSystemService(CameraManager::class.java) ?: return "no camera service"
        // Only a back-facing camera that reports a flash qualifies, so a phone whose only flash
        // faces front gets "no flash".
        val id = mgr.cameraIdList.firstOrNull { camId ->
            val c = mgr.getCameraCharacteristics(camId)
            c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true &&
                c.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
        } ?: return "no flash"
        // If this throws, for example when the camera is in use, the caller gets the exception's
        // simple class name after "failed: ".
        mgr.setTorchMode(id, on)
        if (on) "on" else "off"
    }.getOrElse { "failed: ${it.javaClass.simpleName}" }

    /** Opens Android's accessibility settings in a fresh task. */
    fun openAccessibilitySettings(context: Context): Boolean = runCatching {
        // CLEAR_TASK together with NEW_TASK starts the settings screen in a fresh task rather than
        // over one left from before.
        context.startActivity(
            Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
        )
        true
    }.getOrDefault(false)
}
