package online.telderia.floravivo

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object BatteryExemption {
    /**
     * 0 equals PackageManager.PERMISSION_GRANTED.
     */
    fun canAskDirectly(context: Context): Boolean =
        context.checkSelfPermission("android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS") == 0

    /**
     * Asks for the exemption directly when the permission is held, otherwise
     * opens the battery optimization settings list.
     */
    @SuppressLint("BatteryLife")
    fun intent(context: Context): Intent = if (canAskDirectly(context))
        /**
         * The package URI limits the request to this app's own exemption.
         */
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
    else Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
}
