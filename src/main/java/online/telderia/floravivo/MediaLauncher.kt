package online.telderia.floravivo

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

/**
 * Opens music or video in the first installed surface that takes it and
 * reports which one did.
 *
 *  - MUSIC: YouTube Music app -> YouTube app -> web -> FAILED.
 *  - VIDEO: YouTube app -> web -> FAILED.
 *
 * A surface counts only when the intent resolves to an activity. Log lines
 * name the surface and the exception class only, never the query or URL.
 */
object MediaLauncher {
    private const val TAG = "FloraMedia"

    /**
     * Pinned through setPackage, so only that app's activities can take the intent.
     */
    const val PKG_YT_MUSIC = "com.google.android.apps.youtube.music"
    const val PKG_YOUTUBE = "com.google.android.youtube"

    enum class Result { YT_MUSIC, YOUTUBE_APP, WEB, FAILED }

    /**
     * Opens the URL of an already resolved [resource] directly: MUSIC tries
     * YouTube Music, then YouTube, then the web; VIDEO tries YouTube, then the
     * web.
     */
    fun playUrl(context: Context, resource: PlayTags.Resource): Result {
        // The same URL goes to every surface, including the web fallback.
        val url = resource.url
        return when (resource.kind) {
            PlayTags.Kind.MUSIC -> {
                if (tryAppView(context, PKG_YT_MUSIC, url)) {
                    Result.YT_MUSIC
                } else if (tryAppView(context, PKG_YOUTUBE, url)) {
                    Result.YOUTUBE_APP
                } else if (tryWebView(context, url)) {
                    Result.WEB
                } else {
                    Log.w(TAG, "direct-play (music): no surface handled")
                    Result.FAILED
                }
            }
            PlayTags.Kind.VIDEO -> {
                if (tryAppView(context, PKG_YOUTUBE, url)) {
                    Result.YOUTUBE_APP
                } else if (tryWebView(context, url)) {
                    Result.WEB
                } else {
                    Log.w(TAG, "direct-play (video): no surface handled")
                    Result.FAILED
                }
            }
        }
    }

    fun launch(context: Context, req: MediaIntent.Request): Result {
        // Percent-encodes the query for the URL parameter: "lofi beats" becomes "lofi%20beats",
        // and an '&' cannot end the parameter early.
        val q = Uri.encode(req.query)
        return when (req.kind) {
            MediaIntent.Kind.MUSIC -> launchMusic(context, q)
            MediaIntent.Kind.VIDEO -> launchVideo(context, q)
        }
    }

    /** Music search: YouTube Music app -> YouTube app -> web. */
    private fun launchMusic(context: Context, q: String): Result {
        val musicUrl = "https://music.youtube.com/search?q=$q"
        val webUrl = "https://www.youtube.com/results?search_query=$q"

        if (tryAppView(context, PKG_YT_MUSIC, musicUrl)) return Result.YT_MUSIC
        if (tryAppView(context, PKG_YOUTUBE, webUrl)) return Result.YOUTUBE_APP
        // Both web tries report WEB, music site first, so the caller cannot tell which one opened.
        if (tryWebView(context, musicUrl)) return Result.WEB
        if (tryWebView(context, webUrl)) return Result.WEB
        Log.w(TAG, "music launch: no surface handled the request")
        return Result.FAILED
    }

    /** Video search: YouTube app -> web -> FAILED. */
    private fun launchVideo(context: Context, q: String): Result {
        val webUrl = "https://www.youtube.com/results?search_query=$q"

        if (tryAppView(context, PKG_YOUTUBE, webUrl)) return Result.YOUTUBE_APP
        if (tryWebView(context, webUrl)) return Result.WEB
        Log.w(TAG, "video launch: no surface handled the request")
        return Result.FAILED
    }

    /**
     * Try ACTION_VIEW against [url] pinned to [pkg]. Returns true only when
     * the package resolves the intent and it was started. Any throw logs the
     * exception class only, since its message can carry the URL.
     */
    private fun tryAppView(context: Context, pkg: String, url: String): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                setPackage(pkg)
                // Required when context is not an Activity, such as an application context.
                // Starting an activity from such a context throws without it.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Resolving first lets a missing app fall through to the next surface without an
            // exception. A start that still fails is caught below and also returns false.
            if (intent.resolveActivity(context.packageManager) == null) {
                Log.i(TAG, "app not available: $pkg")
                return false
            }
            context.startActivity(intent)
            Log.i(TAG, "launched $pkg")
            true
        } catch (e: ActivityNotFoundException) {
            Log.i(TAG, "ActivityNotFound for $pkg (${e.javaClass.simpleName}; message withheld: it can carry the search or play text)")
            false
        } catch (e: Exception) {
            Log.w(TAG, "launch failed for $pkg: ${e.javaClass.simpleName}")
            false
        }
    }

    /** Opens [url] in whatever handles it, typically a browser. */
    private fun tryWebView(context: Context, url: String): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            if (intent.resolveActivity(context.packageManager) == null) return false
            context.startActivity(intent)
            Log.i(TAG, "launched web")
            true
        } catch (e: ActivityNotFoundException) {
            Log.i(TAG, "no browser for web view: ${e.javaClass.simpleName}")
            false
        } catch (e: Exception) {
            Log.w(TAG, "web launch failed: ${e.javaClass.simpleName}")
            false
        }
    }
}
