package app.di;

import session.SessionController;
import session.TimeSource;

import u9.p_2;

import v9.l_2;
import v9.m_2;
import v9.y_2;

/**
 * Builds a SessionController from DeviceInfo and TimeSource. TimeSource itself needs DeviceInfo,
 * so DeviceInfo must be registered. It is bound under ProcessBridge.
 */
final class SessionControllerDefinition extends m_2<SessionController> implements p_2<ld.a_2, jd.a_2, SessionController> {

	public static final SessionControllerDefinition INSTANCE;

	@Override
	public final SessionController m(ld.a_2 $receiver, jd.a_2 it) {
		l_2.f($receiver, "$receiver");
		l_2.f(it, "it");
		return new SessionController((DeviceInfo) $receiver.a(y_2.b(DeviceInfo.class), null, null), (TimeSource) $receiver.a(y_2.b(TimeSource.class), null, null));
	}

	SessionControllerDefinition() {
		super(2);
	}

	static {
		SessionControllerDefinition kt = new SessionControllerDefinition();
		INSTANCE = kt;
	}

}
