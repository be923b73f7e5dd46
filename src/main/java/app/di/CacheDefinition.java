/*
 * Builds a Cache over the EventManager binding. It is registered under CacheKey with the Factory
 * lifetime, so each lookup yields a new Cache, while all of them share the one MemoryStorage
 * single.
 */
package app.di;

import cache.Cache;
import events.EventManager;

import kotlin.jvm.functions.Function2;

import org.koin.core.parameter.DefinitionParameters;
import org.koin.core.scope.Scope;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

final class CacheDefinition extends Lambda<Cache> implements Function2<Scope, DefinitionParameters, Cache> {

	public static final CacheDefinition INSTANCE;

	@Override
	public final Cache invoke(Scope scope, DefinitionParameters parameters) {
		Intrinsics.checkNotNullParameter(scope, "$receiver");
		Intrinsics.checkNotNullParameter(parameters, "it");
		return new Cache(scope.get(Reflection.getOrCreateKotlinClass(EventManager.class), null, null));
	}

	CacheDefinition() {
		super(2);
	}

	static {
		INSTANCE = new CacheDefinition();
	}

}
