/*
 * Runs the update jobs end to end through FloraDriver. Each test launches Flora, points Help's
 * private update feed at a local update_feed.py process over HTTPS, and types requests. It then
 * checks Flora's line, UpdateSession.state, the saved session prefs and Android's package
 * installer. FloraUpdate's static installerOutstanding and pendingConfirmation outlive a test, so
 * stop() clears them and closes the driver and every feed process. updateArchive sets what Android
 * reads from the downloaded APK.
 */
package online.telderia.floravivo.update

import android.app.Application
import android.content.Intent
import online.telderia.floravivo.FloraDriver
import online.telderia.floravivo.byok.StandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The update jobs from Flora's start: typed requests, answered by stubs/update_feed.py set as the private feed in Help. */
@RunWith(RobolectricTestRunner::class)
class MainActivityUpdateTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val stubs = mutableListOf<StandIn>()
    private lateinit var flora: FloraDriver

    @After fun stop() {
        flora.close()
        stubs.forEach { it.close() }
        // If installerOutstanding stayed set, the next test's update request would be refused, as
        // the second request below shows.
        FloraUpdate.installerOutstanding = false
        FloraUpdate.pendingConfirmation = null
    }

    /** Starts stubs/update_feed.py and trusts its self-signed certificate. */
    private fun feed(vararg args: String): StandIn {
        val feed = StandIn("update_feed.py", 2, *args).also { stubs += it }
        // The feed's second output line gives its certificate path after cert; that certificate
        // must be trusted before any request reaches the feed.
        trustFeedCertificate(feed.lines[1].removePrefix("cert "))
        return feed
    }

    /** Help's private update feed: its address and access, typed into the page's own fields. */
    private fun FloraDriver.useFeed(feed: StandIn) {
        setup("HELP")
        tap("Private update feed")
        // The address uses the port this feed process reported, so a later useFeed can switch to a
        // newly started feed.
        fill("Address=https://127.0.0.1:${feed.port}/flora/latest.json")
        fill("Access name=$USER")
        fill("Access key=$KEY")
        tap("Use this feed")
        assertTrue("Saved. Check for updates again." in sheet())
        assertEquals("https://127.0.0.1:${feed.port}/flora/latest.json", PrivateUpdateStore(app).feed)
    }

    @Test fun checkForUpdatesAnswersUpToDateThenOffersNewer() {
        flora = FloraDriver.launch()
        // This feed announces the same version the app runs, so the check answers up to date.
        flora.useFeed(feed("--version-code", "82", "--version-name", "0.5.77"))
        flora.send("Hey Flora, check for updates!")
        assertEquals("I'm up to date: Flora 0.5.77 is the newest version.", flora.ui.value.floraLine)
        assertEquals(UpdateUi.UpToDate("0.5.77"), UpdateSession.state.value)

        // Default arguments announce 0.5.78 with version code 83, one above the running app.
        flora.useFeed(feed())
        flora.send("is there an update")
        assertEquals("Flora 0.5.78 is available. Say update yourself to install it.", flora.ui.value.floraLine)
        val release = (UpdateSession.state.value as UpdateUi.Available).release
        assertEquals(83, release.versionCode)
        assertTrue(release.url.endsWith("/flora/download/flora-0.5.78.apk"))
    }

    @Test fun updateYourselfHandsVerifiedApkToInstallerThenConfirms() {
        flora = FloraDriver.launch()
        flora.useFeed(feed())
        // Signer 0a0b0c matches the installed app's signer, so verification lets the update
        // through.
        app.updateArchive("0a0b0c")
        flora.send("update yourself")
        assertEquals("Android's installer will ask you to confirm my update.", flora.ui.value.floraLine)
        assertEquals(UpdateUi.Installing, UpdateSession.state.value)
        // owned_id names the installer session the app opened; committed and the live session show
        // that the APK was handed over.
        val id = app.updateSession().getInt("owned_id", -1)
        assertTrue(app.updateSession().getBoolean("committed", false))
        assertNotNull(app.packageManager.packageInstaller.getSessionInfo(id))
        assertTrue(FloraUpdate.installerOutstanding)
        // A second request while Android holds the update is refused.
        flora.send("update flora")
        assertEquals("Android already has my update. Say continue your update, or continue from Help.", flora.ui.value.floraLine)

        flora.send("confirm your update")
        assertEquals("I have no Android update confirmation waiting. Ask me to check for updates.", flora.ui.value.floraLine)
        // The installer asks for the user's consent (as UpdateStatusReceiver records it).
        FloraUpdate.pendingConfirmation = Intent("android.content.pm.action.CONFIRM_INSTALL")
        flora.send("confirm your update")
        assertEquals("Continue my update in Android's installer.", flora.ui.value.floraLine)
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(app).nextStartedActivity.action)
    }

    private companion object {
        const val USER = "flora-test"
        const val KEY = "stand-in-access-key-01"
    }
}
