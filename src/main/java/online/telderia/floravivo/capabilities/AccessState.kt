package online.telderia.floravivo.capabilities

/** Exclusive user-facing access cause for one capability. */
enum class AccessState {
    /**
     * Declaration order is not precedence; classify checks build inclusion before hardware.
     */
    HARDWARE_ABSENT,
    BUILD_NOT_INCLUDED,
    PERMISSION_NEEDED,
    USER_DISABLED,
    AVAILABLE,
    UNKNOWN
}
