/*
 * Koin runs this callback on every RepositoryViewModel lookup, and each run creates a new
 * Repository. The EventManager it wraps is a Single, so all Repositories share one MemoryStorage.
 */
package app.di;

import events.EventManager;
import repository.Repository;

import kotlin.jvm.functions.Function2;

import org.koin.core.parameter.DefinitionParameters;
import org.koin.core.scope.Scope;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

/**
 * Builds a Repository over the EventManager binding. It is registered under RepositoryViewModel with
 * the Factory lifetime.
 */
final class RepositoryDefinition extends Lambda<Repository> implements Function2<Scope, DefinitionParameters, Repository> {

	public static final RepositoryDefinition INSTANCE;

	@Override
	public final Repository invoke(Scope scope, DefinitionParameters parameters) {
		Intrinsics.checkNotNullParameter(scope, "$receiver");
		Intrinsics.checkNotNullParameter(parameters, "it");
		// A missing EventManager registration shows up here, at lookup time, not when the module
		// is defined.
		return new Repository(scope.get(Reflection.getOrCreateKotlinClass(EventManager.class), null, null));
	}

	RepositoryDefinition() {
		super(2);
	}

	static {
		INSTANCE = new RepositoryDefinition();
	}

}
