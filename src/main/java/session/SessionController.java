/*
 * Implements SessionControllerKey and keeps the DeviceInfo and TimeSource it is built with. It
 * declares no other state or methods.
 */
package session;

import app.di.DeviceInfo;

public final class SessionController implements SessionControllerKey {
    private final DeviceInfo deviceInfo;
    private final TimeSource timeSource;

    public SessionController(DeviceInfo deviceInfo, TimeSource timeSource) {
        this.deviceInfo = deviceInfo;
        this.timeSource = timeSource;
    }
}
