package online.telderia.floravivo

import android.app.Application
import androidx.camera.camera2.Camera2Config
import androidx.camera.core.CameraXConfig

class FloraApp : Application(), CameraXConfig.Provider {
    /**
     * A function, so the logging level reflects the detailed setting whenever CameraX reads the
     * config.
     */
    override fun getCameraXConfig(): CameraXConfig =
        CameraXConfig.Builder.fromConfig(Camera2Config.defaultConfig())
            .setMinimumLoggingLevel(
                CameraLogSetting.level(CameraLogSetting.detailed(this)))
            .build()
}
