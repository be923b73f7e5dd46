package app.di;

import device.EventBus;

import u9.p_2;

import v9.l_2;
import v9.m_2;

/**
 * Creates an EventBus with no dependencies. It is registered under the SystemClock2 key with the
 * Single lifetime.
 */
final class EventBusDefinition extends m_2<EventBus> implements p_2<ld.a_2, jd.a_2, EventBus> {

	public static final EventBusDefinition INSTANCE;

	@Override
	public final EventBus m(ld.a_2 $receiver, jd.a_2 it) {
		l_2.f($receiver, "$receiver");
		l_2.f(it, "it");
		return new EventBus();
	}

	EventBusDefinition() {
		super(2);
	}

	static {
		EventBusDefinition kt = new EventBusDefinition();
		INSTANCE = kt;
	}

}
