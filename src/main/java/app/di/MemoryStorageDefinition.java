package app.di;

import events.MemoryStorage;

import u9.p_2;

import v9.l_2;
import v9.m_2;

/**
 * Creates a MemoryStorage with no dependencies. It is registered under EventManager, which
 * Repository, Cache and the presenter resolve.
 */
final class MemoryStorageDefinition extends m_2<MemoryStorage> implements p_2<ld.a_2, jd.a_2, MemoryStorage> {

	public static final MemoryStorageDefinition INSTANCE;

	@Override
	public final MemoryStorage m(ld.a_2 $receiver, jd.a_2 it) {
		l_2.f($receiver, "$receiver");
		l_2.f(it, "it");
		return new MemoryStorage();
	}

	MemoryStorageDefinition() {
		super(2);
	}

	static {
		MemoryStorageDefinition kt = new MemoryStorageDefinition();
		INSTANCE = kt;
	}

}
