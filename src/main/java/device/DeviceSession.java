/*
 * Device repository that only keeps the DeviceInfo passed to its constructor.
 */
package device;

import app.di.DeviceInfo;

public final class DeviceSession implements DeviceRepository {
    private final DeviceInfo deviceInfo;

    public DeviceSession(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
