package online.telderia.floravivo.guard

import online.telderia.floravivo.face.FakeAndroidKeyStore
import android.Manifest
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech

/** The Guard jobs, each through the running client PerceptionService builds, against stubs/guard_portal.py. */
@RunWith(RobolectricTestRunner::class)
class GuardClientTest {
    private val app = RuntimeEnvironment.getApplication()
    private val audio = app.getSystemService(AudioManager::class.java)!!
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var portal: Process
    private var port = 0
    private var client: GuardClient? = null

    @Before fun up() {
        FakeAndroidKeyStore.install()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        portal = ProcessBuilder("python3", "stubs/guard_portal.py", "--port", "0").start()
        port = portal.inputStream.bufferedReader().readLine().removePrefix("listening on ").trim().toInt()
    }

    @After fun down() {
        client?.stop()
        scope.cancel()
        GuardClient.unpair(app)
        portal.destroy()
    }

    private fun admin(path: String, body: JSONObject? = null): JSONObject {
        val c = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        if (body != null) {
            c.requestMethod = "POST"
            c.doOutput = true
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    private fun paired(): GuardClient.Companion.PairResult =
        GuardClient.pair(app, "http://127.0.0.1:$port", "424242", "Test phone").getOrThrow()
            .also { assertTrue(GuardClient.confirm(app, it.state)) }

    private fun running() = GuardClient(app) { _, _ -> }.also {
        it.pollMs = 50
        it.start(scope)
        client = it
    }

    /** Queues a command and waits (idling the main thread) for the n-th reply. */
    private fun send(cmd: String, args: Map<String, Any> = emptyMap(), extra: JSONObject = JSONObject(), replies: Int = 1): JSONObject {
        admin("/admin/command", extra.put("cmd", cmd).put("args", JSONObject(args)))
        return until { admin("/admin/state").getJSONArray("replies").takeIf { it.length() >= replies }?.getJSONObject(replies - 1) }
    }

    private fun <T> until(what: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    @Test fun ringsForItsSecondsThenRestoresTheVolume() {
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0)
        paired()
        running()
        val reply = send("ring", mapOf("seconds" to 5))
        assertEquals("done", reply.getString("status"))
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_ALARM) > 2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM))
    }

    @Test fun stopsRinging() {
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0)
        paired()
        running()
        send("ring", mapOf("seconds" to 120))
        val reply = send("stop_ring", replies = 2)
        assertEquals("stopped", reply.getString("detail"))
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM))
    }

    @Test fun showsAndSpeaksTheOwnersMessage() {
        paired()
        running()
        val reply = send("message", mapOf("text" to "Please call 0470 12 34 56", "speak" to "1"))
        assertEquals("shown; reading it out", reply.getString("detail"))
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(GuardActions.ID_MESSAGE)
        assertEquals("Please call 0470 12 34 56", shadowOf(shown).contentText)
        // The engine comes up (Robolectric's never reports it by itself), and the queued text is read out.
        val engine = until { ShadowTextToSpeech.getLastTextToSpeechInstance() }
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("Please call 0470 12 34 56", until { shadowOf(engine).lastSpokenText })
    }

    @Test fun sharesTheLocationWithItsNotice() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setLocationEnabled(true)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 51.05; longitude = 3.72; accuracy = 12f; time = System.currentTimeMillis()
        })
        paired()
        running()
        admin("/admin/command", JSONObject().put("cmd", "locate"))
        val reply = until {
            lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 51.05; longitude = 3.72; accuracy = 12f; time = System.currentTimeMillis()
            })
            admin("/admin/state").getJSONArray("replies").optJSONObject(0)
        }
        assertEquals("done", reply.getString("status"))
        assertEquals(51.05, reply.getDouble("lat"), 1e-9)
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(GuardActions.ID_LOCATION)
        assertEquals("Location shared with your Flora Guard portal", shadowOf(notice).contentText)
    }

    @Test fun refusesAReplayedOrOlderCommand() {
        var players = 0
        ShadowMediaPlayer.setCreateListener { _, _ -> players++ }
        paired()
        running()
        val first = send("ring", mapOf("seconds" to 5))
        // The same signed envelope again is answered again, not run again.
        val replayed = send("ring", extra = JSONObject().put("replay", true), replies = 2)
        assertEquals(first.getString("id"), replayed.getString("id"))
        assertEquals(first.getString("detail"), replayed.getString("detail"))
        assertEquals(1, players)
        val older = send("ring", mapOf("seconds" to 5), JSONObject().put("older", true), replies = 3)
        assertEquals("refused", older.getString("status"))
        assertEquals("older than the last ring command", older.getString("detail"))
        assertEquals(1, players)
    }

    @Test fun capturesAndUploadsAPhotoThenReleasesTheLease() {
        val jpeg = ByteArrayOutputStream().also {
            ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it)
        }.toByteArray()
        val finished = mutableListOf<Boolean>()
        GuardMediaCapture.host = { _ ->
            object : GuardMediaHost {
                override fun prepare(photo: Boolean) = photo
                override suspend fun photo(front: Boolean, current: () -> Boolean) = jpeg.takeIf { current() }
                override suspend fun preview(front: Boolean, current: () -> Boolean, upload: suspend (ByteArray, Int, () -> Boolean) -> Unit) = 0
                override suspend fun video(front: Boolean, seconds: Int, current: () -> Boolean, diagnosticId: String?) = null
                override fun finish(allowResume: Boolean) { finished += allowResume }
            }
        }
        val released = mutableListOf<Boolean>()
        val screen = object : GuardMediaSession.Host {
            override fun tryAcquire() = true
            override fun tryAcquireRecovery() = false
            override fun visible() = true
            override fun release(allowResume: Boolean) { released += allowResume }
        }
        GuardMediaSession.bind(screen)
        try {
            paired()
            running()
            val reply = send("photo", mapOf("camera" to "rear"))
            assertEquals("photo sent: ${jpeg.size} bytes uploaded", reply.getString("detail"))
            val upload = admin("/admin/state").getJSONArray("uploads").getJSONObject(0)
            assertEquals(reply.getString("id"), upload.getString("id"))
            assertEquals("image/jpeg", upload.getString("type"))
            assertEquals(jpeg.size, upload.getInt("bytes"))
            assertEquals(listOf(true), finished)
            assertEquals(listOf(true), released)
            // Released: the next capture gets the lease.
            assertEquals("done", send("photo", replies = 2).getString("status"))
        } finally {
            GuardMediaSession.unbind(screen)
            GuardMediaCapture.host = GuardMediaHost::of
        }
    }
}
