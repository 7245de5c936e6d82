package online.telderia.floravivo

import android.content.Intent
import android.net.Uri
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Shadows.shadowOf

/**
 * The phone's web browser for the launcher: `:allow` on a web page Flora opened (ACTION_VIEW with an http or https uri)
 * loads it as a browser would, trusting what the JVM's trust store holds and following the page's redirects, to
 * Flora's own loopback address too (a sign-in page that sends the browser back to her).
 */
fun FloraDriver.webPage(): Uri? = shadowOf(activity.application).peekNextStartedActivity()
    ?.takeIf { it.action == Intent.ACTION_VIEW }?.data?.takeIf { it.scheme == "http" || it.scheme == "https" }

/** Loads [webPage] and prints where the browser ended and what it shows; then the open setup page, once it changes. */
fun FloraDriver.browse() {
    val page = shadowOf(activity.application).nextStartedActivity.data.toString()
    val before = tagged("setup-sheet")?.let { sheet() }
    OkHttpClient().newCall(Request.Builder().url(page).build()).execute().use {
        println("browser: ${it.code} ${it.request.url}: ${it.body?.string().orEmpty().take(200)}")
    }
    if (before != null) sheet { it != before }
    printSheet()
}
