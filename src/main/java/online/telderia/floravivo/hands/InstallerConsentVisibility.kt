package online.telderia.floravivo.hands

/**
 * Tracks when package installers and transient foreground changes during an installer launch
 * should be suppressed.
 */
class InstallerConsentVisibility {
    private var launchUntilMs = 0L
    private var resolvedInstaller: String? = null
    private var installerObserved = false
    private var foregroundPackage: String? = null

    /**
     * A null installerPackage leaves only the known installer packages recognised.
     */
    fun beginLaunch(nowMs: Long, installerPackage: String?) {
        resolvedInstaller = installerPackage
        installerObserved = false
        launchUntilMs = nowMs + LAUNCH_GRACE_MS
    }

    fun launchFinished() {
        launchUntilMs = 0L
        // An installer already seen stays recognised after the launch ends, so it remains
        // suppressed while in the foreground.
        if (!installerObserved) resolvedInstaller = null
    }

    fun reset() {
        launchUntilMs = 0L
        resolvedInstaller = null
        installerObserved = false
        foregroundPackage = null
    }

    /**
     * Record a foreground-app event. Once the installer has appeared, it closes the suppression
     * window immediately. Before it appears, other foreground events stay suppressed until the
     * short launch grace expires.
     */
    fun foregroundChanged(packageName: String?, nowMs: Long) {
        expireLaunch(nowMs)
        // Null or blank events keep the previous foreground package, so suppression based on it
        // continues.
        if (packageName.isNullOrBlank()) return
        foregroundPackage = packageName
        if (isInstaller(packageName)) {
            installerObserved = true
            // Once the installer has genuinely appeared, stop the launch grace immediately.
            launchUntilMs = 0L
            return
        }
        // Before the installer appears, another package during the grace is treated as transient
        // and changes nothing.
        if (!installerObserved && launchUntilMs != 0L) return
        // Any other foreground change ends the launch completely.
        launchUntilMs = 0L
        resolvedInstaller = null
        installerObserved = false
    }

    fun suppressed(nowMs: Long): Boolean {
        expireLaunch(nowMs)
        return nowMs < launchUntilMs || isInstaller(foregroundPackage)
    }

    private fun expireLaunch(nowMs: Long) {
        if (launchUntilMs == 0L || nowMs < launchUntilMs) return
        launchUntilMs = 0L
        if (!installerObserved) resolvedInstaller = null
    }

    private fun isInstaller(packageName: String?): Boolean =
        packageName != null &&
            (packageName == resolvedInstaller || packageName in INSTALLER_PACKAGES)

    companion object {
        const val LAUNCH_GRACE_MS = 5_000L

        private val INSTALLER_PACKAGES = setOf(
            "com.android.packageinstaller",
            "com.google.android.packageinstaller",
            "com.vivo.packageinstaller",
            "com.bbk.packageinstaller",
            "com.miui.packageinstaller",
            "com.samsung.android.packageinstaller",
            "com.huawei.packageinstaller",
            "com.oplus.packageinstaller",
        )
    }
}
