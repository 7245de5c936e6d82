/*
 * Reads a release feed, downloads and verifies the APK, then writes it into an Android
 * PackageInstaller session and commits it. The path runs check, download, prepareInstall and then
 * commitInstall, and each step re-checks its URL or file before it goes further. The owned session
 * id and its committed flag live in private prefs, and the volatile fields hold the installer's
 * state shared with the status receiver. recoverInstallState rebuilds that state after a restart,
 * and clearOwnedSession undoes it.
 */
package online.telderia.floravivo.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.util.Log
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import online.telderia.floravivo.BuildConfig
import org.json.JSONObject

/**
 * True only when a session is owned (id not negative), it has been committed, and the callback
 * names that same id. Owned 7, committed, callback 7 gives true; callback 8 or -1 gives false, and
 * so does the -1 this file reads when no id is stored.
 */
fun ownedUpdateCallback(
    ownedId: Int,
    committed: Boolean,
    callbackId: Int,
): Boolean = ownedId >= 0 && committed && callbackId >= 0 && callbackId == ownedId

/**
 * The updater: reads the feed, downloads and verifies the APK, and hands it to Android's
 * PackageInstaller. The owned installer session is kept in the "flora_update_session" prefs that
 * [UpdateStatusReceiver] reads.
 */
object FloraUpdate {
    /** One published release as the feed describes it. */
    data class Release(
        val versionName: String,
        val versionCode: Int,
        val notes: String,
        val sizeBytes: Long,
        val url: String,
        val sha256: String,
    )

    /**
     * Outcome of check: a newer release, this build's version name, or the exception that stopped
     * the check.
     */
    sealed class Check {
        data class Available(val release: Release) : Check()
        data class UpToDate(val name: String) : Check()
        data class Failed(val error: Exception) : Check()
    }

    /**
     * Reasons that download and prepareInstall throw inside VerificationFailure.
     */
    enum class Failure { SIZE, HASH, SPACE, ARCHIVE, SIGNATURE, SAVE }

    /**
     * Extends IOException, so a handler for I/O errors also catches it; the message is "update "
     * plus the reason, e.g. "update HASH".
     */
    class VerificationFailure(val reason: Failure) : IOException("update ${reason.name}")

    /** The installer's confirmation screen, set by [UpdateStatusReceiver] while Android waits. */
    @Volatile var pendingConfirmation: Intent? = null

    /** Android holds a committed session of ours that has not finished yet. */
    @Volatile var installerOutstanding: Boolean = false

    /** What the installer said last; empty until it says something. */
    @Volatile var lastStatus: String = ""

    private const val PREFS = "flora_update_session"
    /**
     * Cap on the feed body, 64 KiB = 65536 bytes; a longer feed is cut at this length before
     * parsing.
     */
    private const val FEED_MAX = 64 * 1024L
    /**
     * Final name of the verified APK in cache/updates; the download is written to this name plus
     * ".part" first.
     */
    private const val APK = "flora-update.apk"

    /**
     * Redirects are off in both forms, so a 3xx reply is not followed and fails the success check
     * in fetch, keeping each request on the URL that was checked.
     */
    internal var http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** GET [url] with the private feed's credentials when they belong to its origin. */
    private fun fetch(url: String, store: PrivateUpdateStore, own: (Call) -> Unit, valid: () -> Unit): Response {
        val request = Request.Builder().url(url)
        // The header is added only when the store returns one for this URL.
        store.authorizationFor(url)?.let { request.header("Authorization", it) }
        val call = http.newCall(request.build())
        // Hands the call to the caller before it runs, so the caller can hold it and cancel it.
        own(call)
        val response = call.execute()
        // Any non-2xx status closes the response to free the connection and throws, e.g. "HTTP
        // 404".
        if (!response.isSuccessful) {
            response.close()
            throw IOException("HTTP ${response.code}")
        }
        // The caller's hook runs only after a successful status, before the body is read.
        valid()
        return response
    }

    /** Reads the feed and compares its release with this build; failures become [Check.Failed]. */
    fun check(context: Context, feed: String, own: (Call) -> Unit = {}, valid: () -> Unit = {}): Check =
        try {
            val store = PrivateUpdateStore(context)
            val privateFeed = store.feed
            // The feed address is refused before any network request is made.
            if (!UpdateOrigin.feedAllowed(context.packageName, feed, privateFeed)) throw SecurityException("feed refused")
            // use closes the response once the JSON is parsed.
            val json = fetch(feed, store, own, valid).use { JSONObject(it.peekBody(FEED_MAX).string()) }
            // A missing versionName, versionCode, size, url or sha256 makes the JSON getters
            // throw, which ends as Check.Failed; notes is optional.
            val release = Release(
                json.getString("versionName"),
                json.getInt("versionCode"),
                json.optString("notes"),
                json.getLong("size"),
                json.getString("url"),
                json.getString("sha256"),
            )
            // The APK link is checked against the same rules before the release is reported as
            // available.
            if (!UpdateOrigin.apkAllowed(context.packageName, release.url, privateFeed)) throw SecurityException("apk refused")
            // Only a strictly higher version code counts; an equal one gives UpToDate with this
            // build's name.
            if (release.versionCode > BuildConfig.VERSION_CODE) Check.Available(release)
            else Check.UpToDate(BuildConfig.VERSION_NAME)
        } catch (e: CancellationException) {
            // Cancellation is passed on rather than reported as a failed check.
            throw e
        } catch (e: Exception) {
            // Only the category of the exception is logged, not its message.
            Log.w("FloraUpdate", "check failed ${UpdateDiagnostics.category(e)}")
            Check.Failed(e)
        }

    /** Downloads the release's APK, checking its size and SHA-256 against the feed. */
    fun download(
        context: Context,
        release: Release,
        progress: (Int) -> Unit,
        own: (Call) -> Unit = {},
        valid: () -> Unit = {},
    ): File {
        val store = PrivateUpdateStore(context)
        // Checked again against the private feed saved now, since the release may come from an
        // earlier check.
        if (!UpdateOrigin.apkAllowed(context.packageName, release.url, store.feed)) throw SecurityException("apk refused")
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        // Fails early when the cache volume has less free space than the declared size.
        if (dir.usableSpace < release.sizeBytes) throw VerificationFailure(Failure.SPACE)
        val part = File(dir, "$APK.part")
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            fetch(release.url, store, own, valid).use { response ->
                response.body!!.byteStream().use { input ->
                    part.outputStream().use { out ->
                        val buffer = ByteArray(64 * 1024)
                        // Starts at -1 so the first chunk always reports its percentage.
                        var shown = -1
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            total += n
                            // Stops as soon as more bytes arrive than the feed declared, before
                            // that chunk is hashed or written.
                            if (total > release.sizeBytes) throw VerificationFailure(Failure.SIZE)
                            digest.update(buffer, 0, n)
                            out.write(buffer, 0, n)
                            // The caller's hook runs after each chunk, so it can end a download
                            // part way.
                            valid()
                            // E.g. 512 of 2048 bytes gives 25; coerceAtLeast(1) keeps a zero size
                            // from dividing by zero.
                            val pct = (total * 100 / release.sizeBytes.coerceAtLeast(1)).toInt()
                            // Reports only when the whole percentage changes, so there are at most
                            // 101 calls.
                            if (pct != shown) {
                                shown = pct
                                progress(pct)
                            }
                        }
                    }
                }
            }
            // A body shorter than the declared size fails here.
            if (total != release.sizeBytes) throw VerificationFailure(Failure.SIZE)
            // Lowercase hex of the digest, compared with the feed's value regardless of case.
            val hex = digest.digest().joinToString("") { "%02x".format(it) }
            if (!hex.equals(release.sha256, ignoreCase = true)) throw VerificationFailure(Failure.HASH)
            val apk = File(dir, APK)
            if (!part.renameTo(apk)) throw VerificationFailure(Failure.SAVE)
            return apk
        } finally {
            // After a successful rename the part file is gone and this does nothing; on any
            // failure it removes the partial file.
            part.delete()
        }
    }

    /**
     * Checks that [apk] is a newer build of this package signed like it, then writes it into a
     * new installer session owned in prefs (not yet committed). Returns the session id.
     */
    fun prepareInstall(context: Context, apk: File, valid: () -> Unit = {}): Int {
        val pm = context.packageManager
        val info = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)
        // ARCHIVE when the APK cannot be parsed, is another package, or is not strictly newer than
        // this build.
        if (info == null || info.packageName != context.packageName || info.longVersionCode <= BuildConfig.VERSION_CODE) {
            throw VerificationFailure(Failure.ARCHIVE)
        }
        val mine = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
            ?.apkContentsSigners?.toSet().orEmpty()
        val theirs = info.signingInfo?.apkContentsSigners?.toSet().orEmpty()
        // The APK's signer set must equal this app's exactly; an empty set of our own signers also
        // fails.
        if (mine.isEmpty() || mine != theirs) throw VerificationFailure(Failure.SIGNATURE)
        valid()
        val installer = pm.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(context.packageName)
        params.setSize(apk.length())
        val id = installer.createSession(params)
        // The id is saved synchronously, as not committed, before anything is written, so a crash
        // mid-write leaves a record that recoverInstallState can abandon.
        prefs(context).edit().putInt("owned_id", id).putBoolean("committed", false).commit()
        try {
            installer.openSession(id).use { session ->
                session.openWrite("flora.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out) }
                    // Flushes the written APK to disk before the stream closes.
                    session.fsync(out)
                }
            }
            valid()
        } catch (e: Exception) {
            // On any failure the session is abandoned, ignoring errors from that, and the prefs
            // and cached APK are cleared before the error is passed on.
            runCatching { installer.abandonSession(id) }
            clearOwnedSession(context)
            throw e
        }
        return id
    }

    /** Commits the owned session; the installer answers through [UpdateStatusReceiver]. */
    fun commitInstall(context: Context, sessionId: Int) {
        // Only the session id recorded in prefs can be committed.
        if (prefs(context).getInt("owned_id", -1) != sessionId) throw IllegalStateException("session not owned")
        // Marked committed first, so a fast callback is already recognised as ours.
        prefs(context).edit().putBoolean("committed", true).commit()
        // Request code is the session id, so each session gets its own PendingIntent; FLAG_MUTABLE
        // lets the installer fill in its result extras.
        val callback = PendingIntent.getBroadcast(
            context,
            sessionId,
            Intent().setClassName(context, "online.telderia.floravivo.update.UpdateStatusReceiver"),
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        lastStatus = ""
        // Set before commit, since the installer's answer may arrive before commit returns.
        installerOutstanding = true
        try {
            context.packageManager.packageInstaller.openSession(sessionId).use { it.commit(callback.intentSender) }
        } catch (e: Exception) {
            // A failed commit undoes the outstanding mark, abandons the session and forgets it.
            installerOutstanding = false
            runCatching { context.packageManager.packageInstaller.abandonSession(sessionId) }
            clearOwnedSession(context)
            throw e
        }
    }

    /** After a restart: a committed session Android still holds stays outstanding; anything else is dropped. */
    fun recoverInstallState(context: Context) {
        val prefs = prefs(context)
        val id = prefs.getInt("owned_id", -1)
        if (id < 0) return
        val installer = context.packageManager.packageInstaller
        // A null session info means Android no longer holds the session.
        val alive = installer.getSessionInfo(id) != null
        // Committed and still alive: the install is still in progress, so the record is kept.
        if (alive && prefs.getBoolean("committed", false)) {
            installerOutstanding = true
            return
        }
        // A live but uncommitted session is half-written, so it is abandoned; the record and
        // cached APK are dropped in every case that reaches here.
        if (alive) runCatching { installer.abandonSession(id) }
        clearOwnedSession(context)
        installerOutstanding = false
        pendingConfirmation = null
    }

    /** Opens Android's pending update confirmation; false when there is none or it cannot open. */
    fun confirmPendingUpdate(context: Context): Boolean {
        val confirmation = pendingConfirmation ?: return false
        return runCatching {
            // Starts a copy of the intent with NEW_TASK, since the context may not be an activity;
            // a failure to start becomes false.
            context.startActivity(Intent(confirmation).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.isSuccess
    }

    /** Forgets the owned session and the downloaded APK. */
    fun clearOwnedSession(context: Context) {
        prefs(context).edit().remove("owned_id").remove("committed").commit()
        // Only the final APK is removed here; download deletes its own part file.
        File(File(context.cacheDir, "updates"), APK).delete()
    }
}
