package app.di;

import events.EventManager;
import repository.Repository;

import u9.p_2;

import v9.l_2;
import v9.m_2;
import v9.y_2;

/**
 * Builds a Repository over the EventManager binding. It is registered under ViewModelFactory with
 * the Factory lifetime.
 */
final class RepositoryDefinition extends m_2<Repository> implements p_2<ld.a_2, jd.a_2, Repository> {

	public static final RepositoryDefinition INSTANCE;

	@Override
	public final Repository m(ld.a_2 $receiver, jd.a_2 it) {
		l_2.f($receiver, "$receiver");
		l_2.f(it, "it");
		return new Repository((EventManager) $receiver.a(y_2.b(EventManager.class), null, null));
	}

	RepositoryDefinition() {
		super(2);
	}

	static {
		RepositoryDefinition kt = new RepositoryDefinition();
		INSTANCE = kt;
	}

}
