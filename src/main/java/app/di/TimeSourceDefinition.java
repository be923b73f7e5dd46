package app.di;

import session.TimeSource;

import u9.p_2;

import v9.l_2;
import v9.m_2;
import v9.y_2;

/**
 * Builds a TimeSource on the DeviceInfo binding, so DeviceInfo must stay registered. It is bound
 * as a single TimeSource.
 */
final class TimeSourceDefinition extends m_2<TimeSource> implements p_2<ld.a_2, jd.a_2, TimeSource> {

	public static final TimeSourceDefinition INSTANCE;

	@Override
	public final TimeSource m(ld.a_2 $receiver, jd.a_2 it) {
		l_2.f($receiver, "$receiver");
		l_2.f(it, "it");
		return new TimeSource((DeviceInfo) $receiver.a(y_2.b(DeviceInfo.class), null, null));
	}

	TimeSourceDefinition() {
		super(2);
	}

	static {
		TimeSourceDefinition kt = new TimeSourceDefinition();
		INSTANCE = kt;
	}

}
