/*
 * Creates a MemoryStorage with no dependencies. It is the Single bound under EventManager, so
 * Repository, Cache and the presenter all receive this one instance.
 */
package app.di;

import events.MemoryStorage;

import kotlin.jvm.functions.Function2;

import org.koin.core.parameter.DefinitionParameters;
import org.koin.core.scope.Scope;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class MemoryStorageDefinition extends Lambda<MemoryStorage> implements Function2<Scope, DefinitionParameters, MemoryStorage> {

	public static final MemoryStorageDefinition INSTANCE;

	@Override
	public final MemoryStorage invoke(Scope scope, DefinitionParameters parameters) {
		Intrinsics.checkNotNullParameter(scope, "$receiver");
		Intrinsics.checkNotNullParameter(parameters, "it");
		// Nothing is read from the scope or the parameters.
		return new MemoryStorage();
	}

	MemoryStorageDefinition() {
		super(2);
	}

	static {
		INSTANCE = new MemoryStorageDefinition();
	}

}
