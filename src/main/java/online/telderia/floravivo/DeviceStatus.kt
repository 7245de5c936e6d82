package online.telderia.floravivo

/**
 * A snapshot of the phone's own state, read by [DeviceStatusAnswer.read].
 *
 * Every field is independently optional, because each comes from a separate
 * system call that may fail on its own. A single null only removes the answer
 * that needs it.
 */
data class DeviceStatus(
    /** 0..100, or null if the battery receiver did not report a level. */
    val batteryPercent: Int? = null,
    /** True when plugged in by any means, or the system reported charging. */
    val charging: Boolean? = null,
    /** True when a validated network with internet capability is the active network. */
    val online: Boolean? = null,
    /** Free space on the data partition the app lives on, in bytes. */
    val freeBytes: Long? = null,
    /** Total size of the data partition, in bytes. */
    val totalBytes: Long? = null,
)
