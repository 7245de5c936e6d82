/*
 * Lists the sensors a device reports and takes a short one-shot sample of a fixed set of readable
 * types. inventory builds a SensorReport with one descriptor per sensor type. sample starts from
 * that report and registers one shared listener for the default sensor of each readable type. It
 * waits two seconds, unregisters, and returns a copy holding the latest reading per type plus a
 * reason for each type that produced none. Running on Main.immediate keeps listener callbacks and
 * map writes on the same thread as the coroutine.
 */
package online.telderia.floravivo.senses

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Phone-sensor inventory and short one-shot sampling. */
object PhoneSensors {
  /**
   * Only these types are sampled; any other type appears in the inventory but never gets a
   * reading.
   */
  private val readable = setOf(
    Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD,
    Sensor.TYPE_LIGHT, Sensor.TYPE_PRESSURE, Sensor.TYPE_PROXIMITY, Sensor.TYPE_GRAVITY,
    Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_RELATIVE_HUMIDITY,
    Sensor.TYPE_AMBIENT_TEMPERATURE
  )

  private fun label(sensor: Sensor): String = when (sensor.type) {
    Sensor.TYPE_ACCELEROMETER -> "accelerometer"
    Sensor.TYPE_GYROSCOPE -> "gyroscope"
    Sensor.TYPE_MAGNETIC_FIELD -> "magnetic field"
    Sensor.TYPE_LIGHT -> "ambient light"
    Sensor.TYPE_PRESSURE -> "air pressure"
    Sensor.TYPE_PROXIMITY -> "proximity"
    Sensor.TYPE_GRAVITY -> "gravity"
    Sensor.TYPE_LINEAR_ACCELERATION -> "linear acceleration"
    Sensor.TYPE_ROTATION_VECTOR -> "rotation vector"
    Sensor.TYPE_RELATIVE_HUMIDITY -> "humidity"
    Sensor.TYPE_AMBIENT_TEMPERATURE -> "ambient temperature"
    Sensor.TYPE_STEP_COUNTER -> "step counter"
    Sensor.TYPE_STEP_DETECTOR -> "step detector"
    Sensor.TYPE_HEART_RATE -> "heart rate"
    else -> {
      // Fallback label keeps only letters, digits, space, dot, underscore and hyphen, capped at 64
      // characters, and uses the numeric type when nothing remains.
      val ascii = sensor.stringType
        .filter { it.isLetterOrDigit() || it in " ._-" }
        .take(64)
      ascii.ifBlank { "sensor type ${sensor.type}" }
    }
  }

  /**
   * Types not listed get an empty unit string.
   */
  internal fun unit(type: Int): String = when (type) {
    Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GRAVITY, Sensor.TYPE_LINEAR_ACCELERATION -> "m/s²"
    Sensor.TYPE_GYROSCOPE -> "rad/s"
    Sensor.TYPE_MAGNETIC_FIELD -> "µT"
    Sensor.TYPE_LIGHT -> "lux"
    Sensor.TYPE_PRESSURE -> "hPa"
    Sensor.TYPE_PROXIMITY -> "cm"
    Sensor.TYPE_RELATIVE_HUMIDITY -> "%"
    Sensor.TYPE_AMBIENT_TEMPERATURE -> "°C"
    else -> ""
  }

  fun inventory(context: Context): SensorReport {
    // A missing SensorManager yields an empty list; distinctBy keeps the first sensor of each type
    // and the list is capped at 64 entries.
    val sensors = context.getSystemService(SensorManager::class.java)
      ?.getSensorList(Sensor.TYPE_ALL).orEmpty()
      .distinctBy { it.type }.take(64)
    return SensorReport(
      observedAtMillis = System.currentTimeMillis(),
      installed = sensors.map { SensorDescriptor(it.type, label(it), it.isWakeUpSensor, it.power) }
    )
  }

  suspend fun sample(context: Context): SensorReport = withContext(Dispatchers.Main.immediate) {
    val baseline = inventory(context)
    // Without a SensorManager the plain inventory comes back with no readings.
    val manager = context.getSystemService(SensorManager::class.java) ?: return@withContext baseline
    val latest = mutableMapOf<Int, SensorReading>()
    val status = mutableMapOf<Int, String>()
    // Readable types with no default sensor are dropped here, so they appear in neither readings
    // nor unavailable.
    val targets = readable.mapNotNull { manager.getDefaultSensor(it) }
    val listener = object : SensorEventListener {
      override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type !in readable) return
        // Age is the gap between now and the event timestamp in nanoseconds, truncated to
        // milliseconds, so a 1,500,000 ns gap gives 1. At most four values are kept.
        val reading = SensorReading(
          event.sensor.type, label(event.sensor), event.values.take(4), unit(event.sensor.type),
          (SystemClock.elapsedRealtimeNanos() - event.timestamp) / 1_000_000,
          event.accuracy, event.sensor.maximumRange
        )
        // A usable reading always replaces the stored one, but an unusable one is stored only
        // while no usable reading exists, so a later bad sample cannot overwrite a good one.
        if (reading.usable || latest[event.sensor.type]?.usable != true) {
          latest[event.sensor.type] = reading
        }
      }
      override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }
    try {
      targets.forEach { sensor ->
        try {
          if (!manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL,
              Handler(Looper.getMainLooper()))) {
            status[sensor.type] = "registration unavailable"
          }
        } catch (_: SecurityException) {
          status[sensor.type] = "permission denied"
        }
      }
      // The delay suspends without blocking the main thread, so sensor callbacks keep arriving;
      // the finally block unregisters even if the coroutine is cancelled.
      delay(2000L)
    } finally {
      manager.unregisterListener(listener)
    }
    targets.forEach { sensor ->
      if (sensor.type !in latest && sensor.type !in status) {
        status[sensor.type] = "no sample before deadline"
      }
    }
    // The copy keeps the installed list from the baseline but stamps the time at the end of
    // sampling.
    baseline.copy(
      observedAtMillis = System.currentTimeMillis(),
      readings = latest.values.toList(),
      unavailable = status
    )
  }
}
