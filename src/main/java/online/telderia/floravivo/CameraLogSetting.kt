/*
 * Keeps one boolean in private shared preferences that selects INFO or WARN for camera
 * diagnostics. The edition supplies the default.
 */
package online.telderia.floravivo

import android.content.Context
import android.util.Log

/** In-app camera diagnostic logging setting. */
object CameraLogSetting {
    private const val PREFS = "flora_camera_log"
    private const val KEY = "detailed"

    /**
     * Any failure while reading falls back to the edition default instead of throwing.
     */
    fun detailed(context: Context, edition: Edition = Edition.current): Boolean = runCatching {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY, edition.verboseCameraLogDefault)
    }.getOrDefault(edition.verboseCameraLogDefault)

    /** Commits synchronously. */
    fun set(context: Context, on: Boolean): Boolean = runCatching {
        // Returns commit's result, or false if it throws.
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY, on).commit()
    }.getOrDefault(false)

    fun level(detailed: Boolean): Int = if (detailed) Log.INFO else Log.WARN
}
