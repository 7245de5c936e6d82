package online.telderia.floravivo.phonedata

/** Tells whether the device is currently unlocked. */
interface DeviceUnlockGate {
    /**
     * True while unlocked; the Android implementation answers false on any failure.
     */
    fun isUnlocked(): Boolean
}
