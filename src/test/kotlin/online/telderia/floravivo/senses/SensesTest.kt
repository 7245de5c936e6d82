/*
 * Drives BodySense, PowerSense and SensorRequest under Robolectric. Fake sensors are registered on
 * a shadow SensorManager, readings are pushed straight to its listeners, and the main looper's
 * clock is advanced by hand so dwell timers fire. The tests then check which events reached each
 * handler. A sense must be started before readings count, and after stop() further readings
 * produce nothing.
 */
package online.telderia.floravivo.senses

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager
import android.os.Looper
import java.time.Duration
import online.telderia.floravivo.senses.SenseClassifier.Event
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class SensesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val looper = shadowOf(Looper.getMainLooper())

    private fun sensor(type: Int) = ShadowSensor.newInstance(type).also {
        // Each fake sensor gets a maximum range of 5 and is registered so a sense can find it by
        // type.
        shadowOf(it).setMaximumRange(5f)
        shadowOf(sm).addSensor(it)
    }

    /** Sends one reading, then lets [afterMs] of device time pass (running due dwell timers). */
    private fun send(s: Sensor, vararg v: Float, afterMs: Long = 100) {
        // Every reading carries timestamp 0, so dwell timing in these tests comes from the looper
        // time idled afterwards.
        shadowOf(sm).sendSensorEventToListeners(SensorEvent(s, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0L, v))
        looper.idleFor(Duration.ofMillis(afterMs))
    }

    @Test fun bodyEventsReachTheirHandler() {
        val accel = sensor(Sensor.TYPE_ACCELEROMETER)
        val light = sensor(Sensor.TYPE_LIGHT)
        val prox = sensor(Sensor.TYPE_PROXIMITY)
        val events = mutableListOf<Event>()
        val body = BodySense(app) { events += it }
        body.start()
        send(accel, 0f, 0f, 9.8f)
        // Lifted: motion held past the move dwell.
        repeat(3) { send(accel, 0f, 0f, 14.8f) }
        assertTrue(events.contains(Event.PickedUp))
        assertTrue(body.isMoving())
        // A back-and-forth swing.
        for (x in listOf(20f, -20f, 20f)) send(accel, x, 0f, 9.8f, afterMs = 50)
        assertTrue(events.contains(Event.Shake))
        // Put down: calm readings past the still dwell.
        repeat(25) { send(accel, 0f, 0f, 9.8f) }
        assertTrue(events.contains(Event.SetDown))
        // Dark room and a covered proximity sensor settle on their own timers.
        send(light, 3f, afterMs = 3_000)
        assertTrue(events.contains(Event.LightChanged(SenseClassifier.Light.UNKNOWN, SenseClassifier.Light.DARK)))
        send(prox, 0f, afterMs = 500)
        assertTrue(events.contains(Event.Proximity(true)))
        body.stop()
        val before = events.size
        send(accel, 20f, 0f, 9.8f)
        assertEquals("no events after stop", before, events.size)
    }

    @Test fun chargingEdgesReachTheirHandlerOncePerChange() {
        val edges = mutableListOf<Boolean>()
        val power = PowerSense(app) { edges += it }
        power.start()
        // The repeated connect produces no second edge, so only true and then false reach the
        // handler.
        for (action in listOf(Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED)) {
            app.sendBroadcast(Intent(action))
            looper.idle()
        }
        assertEquals(listOf(true, false), edges)
        assertTrue(!power.isCharging())
    }

    @Test fun sensorRequestReadsInventory() {
        sensor(Sensor.TYPE_ACCELEROMETER)
        val command = SensorRequest.parse("Flora, what sensors do you have?")
        assertEquals(SensorRequest.Command.INVENTORY, command)
        // read suspends, so runBlocking waits for its line.
        val line = kotlinx.coroutines.runBlocking { SensorRequest.read(app, command!!) }
        // The one registered accelerometer gives a count of one; the line also serves as the
        // failure message.
        assertTrue(line, line.startsWith("This phone reports 1 sensor types: accelerometer."))
    }
}
