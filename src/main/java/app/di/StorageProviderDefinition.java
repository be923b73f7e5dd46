package app.di;

import storage.StorageProvider;

import u9.p_2;

import v9.l_2;
import v9.m_2;

/**
 * Creates a StorageProvider with no dependencies. It is bound under StorageKey, which PwaHost
 * resolves as its first argument.
 */
final class StorageProviderDefinition extends m_2<StorageProvider> implements p_2<ld.a_2, jd.a_2, StorageProvider> {

	public static final StorageProviderDefinition INSTANCE;

	@Override
	public final StorageProvider m(ld.a_2 $receiver, jd.a_2 it) {
		l_2.f($receiver, "$receiver");
		l_2.f(it, "it");
		return new StorageProvider();
	}

	StorageProviderDefinition() {
		super(2);
	}

	static {
		StorageProviderDefinition kt = new StorageProviderDefinition();
		INSTANCE = kt;
	}

}
