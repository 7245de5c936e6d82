/*
 * Tests the update pipeline without the UI. It covers UpdateSession.request against a local
 * update_feed.py over HTTPS, with hash and signer checks that must fail before PackageInstaller is
 * involved. It also covers UpdateNotice's throttled check on open and its shouldRequest rule, and
 * PrivateUpdateStore's validation, saved feed and scoped credentials. Each test installs
 * FakeAndroidKeyStore first, and stop() kills every feed process and clears FloraUpdate's static
 * flags. The file-level helpers are internal and also serve other tests in this package.
 */
package online.telderia.floravivo.update

import online.telderia.floravivo.face.FakeAndroidKeyStore
import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import java.io.File
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Credentials
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class UpdateFlowTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val stubs = mutableListOf<Process>()
    private val said = mutableListOf<String>()

    @Before fun keystore() = FakeAndroidKeyStore.install()

    @After fun stop() {
        stubs.forEach { it.destroy() }
        FloraUpdate.installerOutstanding = false
        FloraUpdate.pendingConfirmation = null
    }

    /** Starts stubs/update_feed.py, trusts its certificate and points the private feed at it. */
    private fun feed(vararg args: String) {
        // Port 0 lets the script pick a free port. It prints listening on N and then cert with a
        // path, and each readLine blocks until its line appears.
        val p = ProcessBuilder(listOf("python3", "stubs/update_feed.py", "--port", "0") + args).start()
        stubs += p
        val out = p.inputStream.bufferedReader()
        val port = out.readLine().removePrefix("listening on ").toInt()
        trustFeedCertificate(out.readLine().removePrefix("cert "))
        assertTrue(PrivateUpdateStore(app).configure("https://127.0.0.1:$port/flora/latest.json", USER, KEY))
    }

    /** Says [text] as the view model hands it on, and waits for the session's answer. */
    private fun say(text: String): String {
        val command = UpdateIntent.parse(text)!!
        said.clear()
        // True is passed only for the INSTALL command; the answer arrives through the callback.
        UpdateSession.request(app, command == UpdateIntent.Command.INSTALL) { said += it }
        val until = System.currentTimeMillis() + 20_000
        // Polls for up to 20 s and idles the main looper each round, so posts that background work
        // makes to it can deliver the answer.
        while (said.isEmpty() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return said.single()
    }

    @Test fun wrongHashOrSignerRefusedBeforeInstall() {
        // With --bad-hash the update is refused with the HASH message, no APK is left in the cache
        // and no session id is saved.
        feed("--bad-hash")
        app.updateArchive("0a0b0c")
        assertEquals(UpdateDiagnostics.message(FloraUpdate.VerificationFailure(FloraUpdate.Failure.HASH)), say("update yourself"))
        assertFalse(File(app.cacheDir, "updates/flora-update.apk").exists())
        assertEquals(-1, app.updateSession().getInt("owned_id", -1))

        feed()
        // Signer ffeedd differs from the installed app's 0a0b0c, so the signature check refuses it
        // and no installer session exists.
        app.updateArchive("ffeedd")
        assertEquals(UpdateDiagnostics.message(FloraUpdate.VerificationFailure(FloraUpdate.Failure.SIGNATURE)), say("update yourself"))
        assertEquals(-1, app.updateSession().getInt("owned_id", -1))
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test fun checkOnOpenPostsNoticeAtMostEverySixHours() {
        feed()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notice = app.getSharedPreferences("flora_update_notice", Context.MODE_PRIVATE)
        UpdateNotice.checkOnOpen(app)
        val until = System.currentTimeMillis() + 20_000
        // checkOnOpen returns before its check finishes, so the test waits for notified to be set.
        while (notice.getInt("notified", 0) == 0 && System.currentTimeMillis() < until) Thread.sleep(20)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(415)
        assertEquals("Flora 0.5.78 is available", shadowOf(posted).contentTitle)

        val first = notice.getLong("last_attempt", 0)
        UpdateNotice.checkOnOpen(app)
        // A second open right after the first leaves last_attempt unchanged.
        assertEquals(first, notice.getLong("last_attempt", 0))
        // Six hours and a minute later the check runs again.
        val earlier = System.currentTimeMillis() - 6 * 3_600_000L - 60_000L
        // commit() writes at once, so the next checkOnOpen sees both times as 6 h 1 min old.
        notice.edit().putLong("last_check", earlier).putLong("last_attempt", earlier).commit()
        UpdateNotice.checkOnOpen(app)
        assertNotEquals(earlier, notice.getLong("last_attempt", 0))
        // last_attempt changed right away, but last_check changes only after the fetch, hence this
        // wait.
        while (notice.getLong("last_check", 0) == earlier && System.currentTimeMillis() < until + 20_000) Thread.sleep(20)
        assertNotEquals(earlier, notice.getLong("last_check", 0))
    }

    @Test fun scheduleRules() {
        val h = 3_600_000L
        val now = 100 * h
        fun ok(last: Long, attempt: Long) = UpdateNotice.shouldRequest(true, false, false, true, now, last, attempt)
        assertFalse(ok(now - 5 * h, 0))
        // 7 h since the last check is enough, but an attempt 3 min ago still holds the request
        // back.
        assertFalse(ok(now - 7 * h, now - 180_000))
        // 7 h 12 min since both times allows the request.
        assertTrue(ok(now - 7 * h - 720_000, now - 7 * h - 720_000))
        // Times an hour ahead of now, as after the clock is set back, still allow the request.
        assertTrue(ok(now + h, now + h))
        assertFalse(UpdateNotice.shouldRequest(false, false, false, true, now, 0, 0))
        assertFalse(UpdateNotice.shouldRequest(true, false, false, false, now, 0, 0))
    }

    @Test fun autoCheckAndPrivateFeedSettingsSaved() {
        assertTrue(UpdateNotice.autoCheckEnabled(app))
        UpdateNotice.setAutoCheck(app, false)
        assertFalse(UpdateNotice.autoCheckEnabled(app))
        // With auto check off, checkOnOpen records no attempt.
        UpdateNotice.checkOnOpen(app)
        assertEquals(0L, app.getSharedPreferences("flora_update_notice", Context.MODE_PRIVATE).getLong("last_attempt", 0))

        val store = PrivateUpdateStore(app)
        val before = store.revision
        // A plain http address is refused, and so is the key short; https with the full key is
        // saved.
        assertFalse(store.configure("http://127.0.0.1:8443/flora/latest.json", USER, KEY))
        assertFalse(store.configure("https://127.0.0.1:8443/flora/latest.json", USER, "short"))
        assertTrue(store.configure("https://127.0.0.1:8443/flora/latest.json", USER, KEY))
        // A fresh instance reads the same feed, so the setting is stored rather than held in
        // memory.
        val saved = PrivateUpdateStore(app)
        assertEquals("https://127.0.0.1:8443/flora/latest.json", saved.feed)
        assertEquals("https://127.0.0.1:8443/flora/latest.json", UpdateSession.feedFor(app))
        // Credentials are given for another path on the same host and port, but not for another
        // port.
        assertEquals(Credentials.basic(USER, KEY), saved.authorizationFor("https://127.0.0.1:8443/flora/download/flora-0.5.78.apk"))
        assertNull(saved.authorizationFor("https://127.0.0.1:9443/flora/latest.json"))
        assertTrue(saved.revision > before)
        assertTrue(saved.disconnect())
        assertEquals("https://updates.example/flora/latest.json", UpdateSession.feedFor(app))
    }

    private companion object {
        const val USER = "flora-test"
        const val KEY = "stand-in-access-key-01"
    }
}

/** Android's view of the downloaded archive and of this app: same package, newer, signed by [signer]. */
internal fun Application.updateArchive(signer: String) {
    val pm = shadowOf(packageManager)
    fun signed(hex: String) = Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(Signature(hex))) }
    // The installed app is made to be signed by 0a0b0c, so an archive passes the signer check only
    // when signer is the same.
    pm.getInternalMutablePackageInfo(packageName).signingInfo = signed("0a0b0c")
    // The archive at the download path claims this package and version code 83.
    pm.setPackageArchiveInfo(
        File(cacheDir, "updates/flora-update.apk").path,
        PackageInfo().apply { packageName = this@updateArchive.packageName; longVersionCode = 83; signingInfo = signed(signer) },
    )
}

internal fun Application.updateSession() = getSharedPreferences("flora_update_session", Context.MODE_PRIVATE)

/** The update client trusts the feed stand-in's self-signed certificate, read from [path]. */
internal fun trustFeedCertificate(path: String) {
    val cert = File(path).inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
    // An in-memory store holding only this certificate, so the trust manager built from it accepts
    // just the feed's certificate.
    val keys = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("feed", cert) }
    val tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        .apply { init(keys) }.trustManagers[0] as X509TrustManager
    val ssl = SSLContext.getInstance("TLS").apply { init(null, arrayOf(tm), null) }
    // Swaps the shared FloraUpdate.http for a copy using this trust; the change stays in place for
    // later requests and tests.
    FloraUpdate.http = FloraUpdate.http.newBuilder().sslSocketFactory(ssl.socketFactory, tm).build()
}
