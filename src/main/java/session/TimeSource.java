package session;

import app.di.DeviceInfo;

/**
 * Holds the DeviceInfo it is constructed with and has no other state.
 */
public final class TimeSource {
    private final DeviceInfo deviceInfo;

    public TimeSource(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
