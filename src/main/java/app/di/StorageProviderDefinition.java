/*
 * Creates a StorageProvider with no dependencies. It is the Single under StorageKey, so this one
 * instance is what PwaHost receives as its first argument.
 */
package app.di;

import storage.StorageProvider;

import kotlin.jvm.functions.Function2;

import org.koin.core.parameter.DefinitionParameters;
import org.koin.core.scope.Scope;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class StorageProviderDefinition extends Lambda<StorageProvider> implements Function2<Scope, DefinitionParameters, StorageProvider> {

	public static final StorageProviderDefinition INSTANCE;

	@Override
	public final StorageProvider invoke(Scope scope, DefinitionParameters parameters) {
		Intrinsics.checkNotNullParameter(scope, "$receiver");
		Intrinsics.checkNotNullParameter(parameters, "it");
		// Beyond the null checks, neither the scope nor the parameters are read.
		return new StorageProvider();
	}

	StorageProviderDefinition() {
		super(2);
	}

	static {
		INSTANCE = new StorageProviderDefinition();
	}

}
