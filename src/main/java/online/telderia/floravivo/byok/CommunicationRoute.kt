/*
 * Adapts the session's AudioManager communication-device calls to the
 * RealtimeCommunicationRoute.Port interface. Each platform AudioDeviceInfo becomes a Device built
 * from three things: its id, whether its type is in the list of headset, Bluetooth, USB,
 * hearing-aid and BLE outputs, and whether it is the built-in speaker. To select a Device, the
 * same metadata is rebuilt for every available sink and compared with it.
 */
package online.telderia.floravivo.byok

import android.media.AudioDeviceInfo

internal class CommunicationRoute(private val session: NativeGptLiveSession) : RealtimeCommunicationRoute.Port {
    private fun metadata(device: android.media.AudioDeviceInfo): RealtimeCommunicationRoute.Device =
        RealtimeCommunicationRoute.Device(device.id, device.type in listOf(
            AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_ACCESSORY,
            AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_HEARING_AID,
            AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER,
        ), device.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)

    override fun current(): RealtimeCommunicationRoute.Device? =
        session.am.communicationDevice?.let(::metadata)

    override fun available(): List<RealtimeCommunicationRoute.Device> =
        session.am.availableCommunicationDevices.filter { it.isSink }.map(::metadata)

    /**
     * Returns false without changing the route when no current sink matches, for example when the
     * device has gone since available() was read. Otherwise it returns the platform's own result.
     */
    override fun select(device: RealtimeCommunicationRoute.Device): Boolean {
        val input = session.am.availableCommunicationDevices.firstOrNull {
            it.isSink && metadata(it) == device
        } ?: return false
        return session.am.setCommunicationDevice(input)
    }

    override fun clear() {
        session.am.clearCommunicationDevice()
    }
}
