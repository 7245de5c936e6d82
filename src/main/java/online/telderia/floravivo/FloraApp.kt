package online.telderia.floravivo

import android.app.Application
import androidx.camera.camera2.Camera2Config
import androidx.camera.core.CameraXConfig

class FloraApp : Application(), CameraXConfig.Provider {
    /**
     * A getter, so the logging level reflects the detailed setting whenever CameraX reads the
     * config.
     */
    override val cameraXConfig: CameraXConfig
        get() = CameraXConfig.Builder.fromConfig(Camera2Config.defaultConfig())
            .setMinimumLoggingLevel(
                CameraLogSetting.level(CameraLogSetting.detailed(this)))
            .build()
}
