package online.telderia.floravivo.navigation

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens directions to a destination in Google Maps. */
object MapsDirections {
    /**
     * Tries the Google Maps app first, then any activity that handles the
     * directions URL. Returns false when no URL can be built for the
     * destination or starting the activity fails.
     */
    fun open(context: Context, destination: String): Boolean {
        // A destination with no directions URL leaves nothing to open.
        val directions = NavigationRequest.directionsUrl(destination) ?: return false
        return try {
            try {
                context.startActivity(openIntent(directions).setPackage("com.google.android.apps.maps"))
                true
            } catch (e: ActivityNotFoundException) {
                // No Maps activity for the URL — fall back to whatever
                // handler Android picks.
                context.startActivity(openIntent(directions))
                true
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * NEW_TASK lets a context that is not an activity start the Maps activity.
     */
    private fun openIntent(url: String): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
