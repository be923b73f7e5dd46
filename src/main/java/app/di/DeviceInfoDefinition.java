package app.di;

import android.content.Context;

import u9.p_2;

import v9.l_2;
import v9.m_2;
import v9.y_2;

/**
 * Builds AndroidDeviceInfo from the Context binding. It is registered under DeviceInfo with the
 * Single lifetime.
 */
final class DeviceInfoDefinition extends m_2<AndroidDeviceInfo> implements p_2<ld.a_2, jd.a_2, AndroidDeviceInfo> {

	public static final DeviceInfoDefinition INSTANCE;

	@Override
	public final AndroidDeviceInfo m(ld.a_2 $receiver, jd.a_2 it) {
		l_2.f($receiver, "$receiver");
		l_2.f(it, "it");
		return new AndroidDeviceInfo((Context) $receiver.a(y_2.b(Context.class), null, null));
	}

	DeviceInfoDefinition() {
		super(2);
	}

	static {
		DeviceInfoDefinition kt = new DeviceInfoDefinition();
		INSTANCE = kt;
	}

}
