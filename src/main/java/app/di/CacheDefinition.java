package app.di;

import cache.Cache;
import events.EventManager;

import u9.p_2;

import v9.l_2;
import v9.m_2;
import v9.y_2;

/**
 * Builds a Cache over the EventManager binding. It is bound under CacheKey with the Factory
 * lifetime.
 */
final class CacheDefinition extends m_2<Cache> implements p_2<ld.a_2, jd.a_2, Cache> {

	public static final CacheDefinition INSTANCE;

	@Override
	public final Cache m(ld.a_2 $receiver, jd.a_2 it) {
		l_2.f($receiver, "$receiver");
		l_2.f(it, "it");
		return new Cache((EventManager) $receiver.a(y_2.b(EventManager.class), null, null));
	}

	CacheDefinition() {
		super(2);
	}

	static {
		CacheDefinition kt = new CacheDefinition();
		INSTANCE = kt;
	}

}
