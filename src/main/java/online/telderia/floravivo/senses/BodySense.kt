/*
 * Registers the accelerometer, gyroscope, light and proximity sensors with one listener on the
 * main looper, feeds each reading to a SenseClassifier, and logs then forwards to onEvent every
 * event the classifier returns. Light and proximity readings also arm a one-shot main-thread
 * Runnable for the delay the classifier reports. Each Runnable asks the classifier for a dwell
 * event and re-arms itself, so timed confirmations fire without new samples. start() must come
 * first. stop() unregisters, cancels both Runnables and resets the classifier, and the started
 * flag makes a Runnable that still runs after stop do nothing.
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
import android.util.Log
import online.telderia.floravivo.senses.SenseClassifier.Event
import online.telderia.floravivo.senses.SenseClassifier.Light
import online.telderia.floravivo.senses.SenseClassifier.Orientation

/**
 * BodySense — the activity-scoped wrapper that registers Android sensors, runs them
 * through the pure [SenseClassifier], and feeds typed events to a callback. It owns
 * only registration, callback routing, and monotonic dwell scheduling — no Flora logic.
 */
class BodySense(context: Context, private val onEvent: (Event) -> Unit) {

  private val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
  private val classifier =
    SenseClassifier(
      clock = SystemClock::elapsedRealtime,
      shakeDebug = { m -> if (SHAKE_LOG_ENABLED) Log.i(SHAKE_DBG_TAG, m) }
    )

  private val accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
  private val gyro = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
  private val lightSensor = sm.getDefaultSensor(Sensor.TYPE_LIGHT)
  private val proximity = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY)

  /**
   * Only the accelerometer decides availability; start() returns without registering when it is
   * missing, while the other three sensors are each optional.
   */
  val isAvailable: Boolean get() = accel != null

  val orientation: Orientation get() = classifier.currentOrientation
  fun isMoving(): Boolean = classifier.isMoving()
  val light: Light get() = classifier.currentLight

  private val main = Handler(Looper.getMainLooper())
  /**
   * Checked by both dwell Runnables so a callback already queued when stop() runs does nothing.
   */
  @Volatile private var started = false

  // Positive dwell confirmations and negative pocket debounce are owned by the pure
  // classifier; this wrapper only asks when a monotonic-clock threshold crosses.
  private val proximityDwell = Runnable {
    if (!started) return@Runnable
    classifier.onProximityDwell()?.let(::emit)
    // Re-arms for the next threshold, and stops re-arming once the classifier reports no remaining
    // time.
    scheduleProximityDwell()
  }
  private val lightDwell = Runnable {
    if (!started) return@Runnable
    classifier.onLightDwell()?.let(::emit)
    scheduleLightDwell()
  }

  private fun scheduleProximityDwell() {
    // Removing first keeps at most one pending copy, so each new reading replaces the previous
    // deadline instead of stacking posts.
    main.removeCallbacks(proximityDwell)
    classifier.proximityDwellRemainingMs()?.let { main.postDelayed(proximityDwell, it) }
  }

  private fun scheduleLightDwell() {
    main.removeCallbacks(lightDwell)
    classifier.lightDwellRemainingMs()?.let { main.postDelayed(lightDwell, it) }
  }

  private fun emit(ev: Event) {
    logEvent(ev)
    onEvent(ev)
  }

  private val listener = object : SensorEventListener {
    override fun onSensorChanged(e: SensorEvent) {
      when (e.sensor.type) {
        Sensor.TYPE_ACCELEROMETER ->
          for (ev in classifier.onAccelerometer(e.values[0], e.values[1], e.values[2])) {
            logEvent(ev)
            onEvent(ev)
          }
        Sensor.TYPE_GYROSCOPE -> classifier.onGyroscope(e.values[0], e.values[1], e.values[2])
        Sensor.TYPE_LIGHT -> {
          classifier.onLight(e.values[0])?.let(::emit)
          scheduleLightDwell()
        }
        Sensor.TYPE_PROXIMITY -> {
          // A reading below the sensor's maximum range counts as near; with a 5 cm range, 0 gives
          // near and 5 gives far. The 5 is used only when the proximity sensor reference is null.
          val maxR = proximity?.maximumRange ?: 5f
          val near = e.values[0] < maxR
          Log.d("BodySense", "proximity near=$near (${e.values[0]})")
          classifier.onProximity(near)?.let(::emit)
          scheduleProximityDwell()
        }
      }
    }

    // Accuracy changes are ignored; only values reach the classifier.
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
  }

  /**
   * Compact one-line human label for an event. Lets us watch the real thresholds via
   * `adb logcat -s BodySense` without per-sample log spam.
   */
  private fun logEvent(ev: Event) {
    when (ev) {
      is Event.PickedUp -> Log.i("BodySense", "SENSE pickedUp")
      is Event.SetDown -> Log.i("BodySense", "SENSE setDown")
      is Event.OrientationChanged -> Log.i("BodySense", "SENSE orientation ${ev.from} -> ${ev.to}")
      is Event.LightChanged -> Log.i("BodySense", "SENSE light ${ev.from} -> ${ev.to}")
      is Event.Proximity -> Log.i("BodySense", "SENSE proximity near=${ev.near}")
      is Event.Shake -> Log.i("BodySense", "SENSE shake")
    }
  }

  fun start() {
    // Calling start twice does nothing, and so does calling it without an accelerometer.
    if (started || accel == null) return
    started = true
    // SENSOR_DELAY_UI for the motion sensors.
    sm.registerListener(listener, accel, SensorManager.SENSOR_DELAY_UI, main)
    gyro?.let { sm.registerListener(listener, it, SensorManager.SENSOR_DELAY_UI, main) }
    // Ambient light + proximity use NORMAL (~200 ms).
    lightSensor?.let { sm.registerListener(listener, it, SensorManager.SENSOR_DELAY_NORMAL, main) }
    proximity?.let { sm.registerListener(listener, it, SensorManager.SENSOR_DELAY_NORMAL, main) }
    Log.i("BodySense", "senses started accel=${accel != null} gyro=${gyro != null} " +
      "light=${lightSensor != null} prox=${proximity != null}")
  }

  fun stop() {
    if (!started) return
    started = false
    // Unregistering the listener without a sensor removes it from all four registrations at once.
    sm.unregisterListener(listener)
    main.removeCallbacks(proximityDwell)
    main.removeCallbacks(lightDwell)
    // Reset runs after the pending callbacks are removed, so the next start begins with no
    // leftover dwell state.
    classifier.reset()
    Log.i("BodySense", "senses stopped")
  }

  private companion object {
    const val TAG = "BodySense"
    const val SHAKE_LOG_ENABLED = true
    const val SHAKE_DBG_TAG = "ShakeDbg"
  }
}
