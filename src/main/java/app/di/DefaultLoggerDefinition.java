package app.di;

import u9.p_2;

import v9.l_2;
import v9.m_2;

/**
 * Creates a DefaultLogger with no dependencies. It is registered under the Translator key that
 * several definitions resolve.
 */
final class DefaultLoggerDefinition extends m_2<DefaultLogger> implements p_2<ld.a_2, jd.a_2, DefaultLogger> {

	public static final DefaultLoggerDefinition INSTANCE;

	@Override
	public final DefaultLogger m(ld.a_2 $receiver, jd.a_2 it) {
		l_2.f($receiver, "$receiver");
		l_2.f(it, "it");
		return new DefaultLogger();
	}

	DefaultLoggerDefinition() {
		super(2);
	}

	static {
		DefaultLoggerDefinition kt = new DefaultLoggerDefinition();
		INSTANCE = kt;
	}

}
