package app.di;

import device.DeviceSession;

import u9.p_2;

import v9.l_2;
import v9.m_2;
import v9.y_2;

/**
 * Builds a DeviceSession on the DeviceInfo binding. It is registered under the DeviceRepository
 * key with the Single lifetime.
 */
final class DeviceSessionDefinition extends m_2<DeviceSession> implements p_2<ld.a_2, jd.a_2, DeviceSession> {

	public static final DeviceSessionDefinition INSTANCE;

	@Override
	public final DeviceSession m(ld.a_2 $receiver, jd.a_2 it) {
		l_2.f($receiver, "$receiver");
		l_2.f(it, "it");
		return new DeviceSession((DeviceInfo) $receiver.a(y_2.b(DeviceInfo.class), null, null));
	}

	DeviceSessionDefinition() {
		super(2);
	}

	static {
		DeviceSessionDefinition kt = new DeviceSessionDefinition();
		INSTANCE = kt;
	}

}
