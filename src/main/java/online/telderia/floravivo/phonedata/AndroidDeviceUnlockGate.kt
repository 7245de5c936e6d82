package online.telderia.floravivo.phonedata

import android.app.KeyguardManager
import android.content.Context

/** KeyguardManager-backed gate. A missing service, or any failure while
 *  reading it, counts as "not unlocked". */
class AndroidDeviceUnlockGate(context: Context) : DeviceUnlockGate {

    /**
     * Looked up once from the application context; a failed lookup leaves it null, so isUnlocked()
     * then always answers false.
     */
    private val keyguard: KeyguardManager? = try {
        context.applicationContext.getSystemService(Context.KEYGUARD_SERVICE)
            as? KeyguardManager
    } catch (ex: Exception) {
        null
    }

    override fun isUnlocked(): Boolean = try {
        val k = keyguard
        // Unlocked only when neither the device nor the keyguard reports locked.
        k != null && !k.isDeviceLocked && !k.isKeyguardLocked()
    } catch (ex: Exception) {
        false
    }
}
