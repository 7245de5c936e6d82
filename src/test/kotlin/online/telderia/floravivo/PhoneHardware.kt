package online.telderia.floravivo

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * The phone's hardware as Android reports it: a front and a back camera, a microphone, GPS and network location, and an
 * accelerometer and a light sensor that give a steady reading to their listeners. `:at LAT,LON` gives the location
 * providers' fix from then on.
 */
object PhoneHardware {
    private lateinit var locations: LocationManager
    private var here: List<Double>? = null

    fun install(app: Context) {
        val packages = shadowOf(app.packageManager)
        listOf(
            PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FRONT, PackageManager.FEATURE_CAMERA_ANY, PackageManager.FEATURE_MICROPHONE,
            PackageManager.FEATURE_LOCATION, PackageManager.FEATURE_LOCATION_GPS, PackageManager.FEATURE_LOCATION_NETWORK,
            PackageManager.FEATURE_SENSOR_ACCELEROMETER, PackageManager.FEATURE_SENSOR_LIGHT,
        ).forEach { packages.setSystemFeature(it, true) }
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        // Lying flat on a table in a lit room.
        val readings = mapOf(
            ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER) to floatArrayOf(0.1f, 0.2f, 9.8f),
            ShadowSensor.newInstance(Sensor.TYPE_LIGHT) to floatArrayOf(320f),
        )
        readings.keys.forEach(sensors::addSensor)
        locations = app.getSystemService(LocationManager::class.java)!!
        // Every 200 ms of the main clock the sensors report to the listeners registered for them; every second the
        // location providers report the fix.
        val main = Handler(Looper.getMainLooper())
        var ticks = 0
        main.post(object : Runnable {
            override fun run() {
                readings.forEach { (sensor, values) ->
                    sensors.sendSensorEventToListeners(
                        SensorEventBuilder.newBuilder(sensor, values).setTimestamp(SystemClock.elapsedRealtimeNanos())
                            .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build(),
                        sensor,
                    )
                }
                if (++ticks % 5 == 0) fix()
                main.postDelayed(this, 200)
            }
        })
    }

    /** `:at LAT,LON`: the phone is there from now on. */
    fun at(place: String) {
        here = place.split(",").map { it.trim().toDouble() }
        fix()
    }

    private fun fix() {
        val (lat, lon) = here ?: return
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { provider ->
            shadowOf(locations).simulateLocation(Location(provider).apply {
                latitude = lat
                longitude = lon
                accuracy = 5f
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
    }
}
