/*
 * Validates a private feed address typed by the user and the APK links that feed may serve, using
 * OkHttp's URL parser. A feed must be a bare HTTPS address ending in latest.json whose canonical
 * form equals the input. An APK must be on the same host and port, under the feed's folder plus
 * download/, with a flora version file name.
 */
package online.telderia.floravivo.update

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Checks a private update feed address and the APK links that feed may serve.
 */
object PrivateChannel {

    private const val MAX_URL = 300
    private val APK_NAME =
        Regex("flora-(?:[a-z]+-)?[0-9]+(?:\\.[0-9]+){1,3}\\.apk")

    fun canonicalFeed(raw: String): String? {
        // Inputs that are too long, have surrounding whitespace, or contain backslashes or percent
        // escapes are rejected before parsing.
        if (raw.length > MAX_URL || raw != raw.trim() || '\\' in raw || '%' in raw) return null
        val url = raw.toHttpUrlOrNull() ?: return null
        if (!url.isHttps || url.host.isBlank() || url.username.isNotEmpty() ||
            url.password.isNotEmpty() || url.query != null || url.fragment != null ||
            url.pathSegments.last() != "latest.json"
        ) {
            return null
        }
        if (url.pathSegments.any { it == ".." || it == "." }) return null
        val canonical = url.toString()
        return canonical.takeIf { it.length <= MAX_URL }
    }

    fun feedValid(feed: String): Boolean = canonicalFeed(feed) == feed

    fun apkAllowed(feed: String, url: String): Boolean {
        if (!feedValid(feed) || url.length > MAX_URL) return false
        val feedUrl = feed.toHttpUrlOrNull() ?: return false
        val apkUrl = url.toHttpUrlOrNull() ?: return false
        if (apkUrl.toString() != url || !apkUrl.isHttps || apkUrl.username.isNotEmpty() ||
            apkUrl.password.isNotEmpty() || apkUrl.query != null || apkUrl.fragment != null ||
            apkUrl.host != feedUrl.host || apkUrl.port != feedUrl.port
        ) {
            return false
        }
        // E.g. feed path /f/latest.json gives prefix /f/download/; /f/download/flora-1.2.apk
        // passes, and /f/download/x/flora-1.2.apk fails the name pattern.
        val prefix = feedUrl.encodedPath.removeSuffix("latest.json") + "download/"
        val path = apkUrl.encodedPath
        return path.startsWith(prefix) && APK_NAME.matches(path.removePrefix(prefix))
    }

    fun credentialsValid(user: String, key: String): Boolean =
        Regex("[A-Za-z0-9._-]{3,40}").matches(user) &&
            Regex("[A-Za-z0-9._~+/=-]{16,128}").matches(key)

    fun originOf(address: String): String? {
        val url = address.toHttpUrlOrNull() ?: return null
        if (!url.isHttps || url.host.isBlank()) return null
        return "https://${url.host}:${url.port}"
    }

    fun hostOf(feed: String): String = feed.toHttpUrlOrNull()?.host.orEmpty()
}
