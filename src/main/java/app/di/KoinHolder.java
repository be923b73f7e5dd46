package app.di;

import v9.l_2;

/**
 * Holds the single instance; loading this class passes AppModuleDefinitions.INSTANCE on once.
 */
public final class KoinHolder {

	public static final KoinHolder INSTANCE;

	public static ed.a_2 koin;

	private KoinHolder() {
	}

	public final ed.a_2 getKoin() {
		ed.a_2 koin = KoinHolder.koin;
		l_2.q("koin");
		return koin;
	}

	static {
		KoinHolder kt = new KoinHolder();
		INSTANCE = kt;
		md.a_2.b(false, false, AppModuleDefinitions.INSTANCE, 3, null);
	}
}
