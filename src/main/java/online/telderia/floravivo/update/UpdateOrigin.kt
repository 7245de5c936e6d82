package online.telderia.floravivo.update

import kotlin.text.Regex

/**
 * Where the updater may fetch its feed and APKs from, decided in one place. Only the public and
 * debug packages may update themselves; a configured private feed replaces the public feed URL
 * and the public APK pattern.
 */
object UpdateOrigin {
    /**
     * Compared by exact string, so an added query or trailing slash is refused.
     */
    const val PUBLIC_FEED = "https://updates.example/flora/latest.json"
    const val PUBLIC_PACKAGE = "online.telderia.floravivo"

    private const val DEBUG_PACKAGE = "online.telderia.floravivo.debug"

    /**
     * Public APKs: download/flora-<version>.apk, with two to four numeric version parts and
     * nothing after it.
     */
    private val PUBLIC_APK =
        Regex("""https://updates\.example/flora/download/flora-[0-9]+(?:\.[0-9]+){1,3}\.apk""")

    /**
     * Any other package, including the private-build one, never updates itself.
     */
    fun updaterPackage(packageName: String): Boolean =
        packageName == PUBLIC_PACKAGE || packageName == DEBUG_PACKAGE

    /**
     * Whether this exact string may be fetched as metadata: the private feed itself when one is
     * given and valid, otherwise only the public feed.
     */
    fun feedAllowed(packageName: String, url: String, privateFeed: String? = null): Boolean =
        updaterPackage(packageName) && if (privateFeed != null) {
            // Once a private feed is given, the public feed is refused even if it matches.
            PrivateChannel.feedValid(privateFeed) && url == privateFeed
        } else {
            url == PUBLIC_FEED
        }

    /** Whether this exact string may be downloaded as an update APK. */
    fun apkAllowed(packageName: String, url: String, privateFeed: String? = null): Boolean =
        updaterPackage(packageName) && if (privateFeed != null) {
            // The public APK pattern is not consulted here.
            PrivateChannel.apkAllowed(privateFeed, url)
        } else {
            // matches() needs the whole string, so flora-1.2.apk passes while flora-1.apk or a
            // trailing query fails.
            PUBLIC_APK.matches(url)
        }
}
