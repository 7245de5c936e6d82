/*
 * Lists the fifteen capabilities that CapabilityAccess and InAppAction identify by id.
 */
package online.telderia.floravivo.capabilities

enum class CapabilityId {
    CAMERA,
    MICROPHONE,
    LOCATION,
    NOTIFICATIONS,
    HANDS,
    INBOX,
    ASSISTANT_ROLE,
    ORDINARY_SENSORS,
    BLUETOOTH,
    BLE,
    NFC,
    USB_HOST,
    UWB,
    ACTIVITY_RECOGNITION,
    HEALTH,
}
